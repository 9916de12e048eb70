/*
 * Binds the JSON field "setup" to one Setup object, ignores unknown fields, and returns that
 * object from unwrap(). A missing field leaves it null, because no default is assigned.
 */
package heise.model.json.wrapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.model.json.Setup;
import heise.utils.ModelPrinter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SetupWrapper implements Wrapper<Setup> {
	
	private Setup setup;
	
	@JsonProperty("setup")
	public Setup getSetup() {
		return setup;
	}

	@JsonProperty("setup")
	public void setSetup(Setup setup) {
		this.setup = setup;
	}

	@Override
	public String toString() {
		return ModelPrinter.printCompleteObject(this);
	}

	@Override
	public Setup unwrap() {
		return setup;
	}

}
