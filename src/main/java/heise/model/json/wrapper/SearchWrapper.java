/*
 * Outer level of a search response: the JSON field "results" is parsed into a
 * SearchResultsWrapper, which unwrap() returns as is. Callers then call unwrap() a second time to
 * reach the SearchResult list.
 */
package heise.model.json.wrapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.utils.ModelPrinter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchWrapper implements Wrapper<SearchResultsWrapper> {

	private SearchResultsWrapper results;

	@JsonProperty("results")
	public SearchResultsWrapper getResults() {
		return results;
	}

	@JsonProperty("results")
	public void setResults(SearchResultsWrapper results) {
		this.results = results;
	}

	@Override
	public String toString() {
		return ModelPrinter.printCompleteObject(this);
	}

	@Override
	public SearchResultsWrapper unwrap() {
		return results;
	}

}
