/*
 * Binds the JSON field "kiosk" to a single Kiosk object, ignores every other field, and returns
 * that object unchanged from unwrap(). The result is null when the field was missing or explicitly
 * null.
 */
package heise.model.json.wrapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.model.json.Kiosk;
import heise.utils.ModelPrinter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class KioskWrapper implements Wrapper<Kiosk> {

	private Kiosk kiosk;

	@JsonProperty("kiosk")
	public Kiosk getKiosk() {
		return kiosk;
	}
	@JsonProperty("kiosk")
	public void setKiosk(Kiosk kiosk) {
		this.kiosk = kiosk;
	}

	@Override
	public String toString() {
		return ModelPrinter.printCompleteObject(this);
	}

	@Override
	public Kiosk unwrap() {
		return kiosk;
	}
}
