/*
 * Reads a JSON object that holds an "issues" list and an integer "is_subscriber" flag, and ignores
 * any other fields. unwrap() yields only the issue list, while the flag is exposed as a boolean
 * through isSubscriber().
 */
package heise.model.json.wrapper;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.model.json.Issue;
import heise.utils.ModelPrinter;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueWrapper implements Wrapper<List<Issue>> {

	private int isSubscriber;
	private List<Issue> issues;

	@JsonProperty("is_subscriber")
	protected int getSubscriber() {
		return isSubscriber;
	}

	@JsonProperty("is_subscriber")
	protected void setSubscriber(int isSubscriber) {
		this.isSubscriber = isSubscriber;
	}

	@JsonProperty("issues")
	public List<Issue> getIssues() {
		return issues;
	}

	@JsonProperty("issues")
	public void setIssues(List<Issue> issues) {
		this.issues = issues;
	}

	/**
	 * Only the value 1 counts as a subscriber. A value of 0 or 2, or a missing field (which leaves
	 * the int at 0), gives false.
	 */
	@JsonIgnore
	public boolean isSubscriber() {
		return isSubscriber == 1;
	}

	@Override
	public String toString() {
		return ModelPrinter.printCompleteObject(this);
	}

	@Override
	public List<Issue> unwrap() {
		return issues;
	}
}
