/*
 * Binds the JSON field "trefferliste" to a list of SearchResult items and hands that list out
 * through unwrap(). SearchWrapper nests this type under its "results" field, so a search response
 * is unwrapped in two steps.
 */
package heise.model.json.wrapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.model.json.SearchResult;
import heise.utils.ModelPrinter;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchResultsWrapper implements Wrapper<List<SearchResult>> {

	private List<SearchResult> results;

	@JsonProperty("trefferliste")
	public List<SearchResult> getResults() {
		return results;
	}

	@JsonProperty("trefferliste")
	public void setResults(List<SearchResult> results) {
		this.results = results;
	}

	@Override
	public String toString() {
		return ModelPrinter.printCompleteObject(this);
	}

	@Override
	public List<SearchResult> unwrap() {
		return results;
	}
}
