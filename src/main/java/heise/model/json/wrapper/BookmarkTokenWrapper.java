/*
 * Holds the value of the JSON field "bookmark_token" as a plain String and ignores any other
 * fields. unwrap() and getToken() both return that value unchanged, and toString() prints every
 * field through ModelPrinter.
 */
package heise.model.json.wrapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.utils.ModelPrinter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BookmarkTokenWrapper implements Wrapper<String> {

	private String token;

	@JsonProperty("bookmark_token")
	public String getToken() {
		return token;
	}

	@JsonProperty("bookmark_token")
	public void setToken(String token) {
		this.token = token;
	}

	@Override
	public String toString() {
		return ModelPrinter.printCompleteObject(this);
	}

	@Override
	public String unwrap() {
		return token;
	}

}
