/*
 * Reads an XML "feed" root through Simple XML and gathers its inline entries as Promotion objects,
 * ignoring anything unmapped. It has the same shape as NotificationsWrapper; only the element type
 * differs.
 */
package heise.model.xml.wrapper;

import heise.model.json.wrapper.Wrapper;
import heise.model.xml.Promotion;
import heise.utils.ModelPrinter;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false, name = "feed")
public class PromotionWrapper implements Wrapper<List<Promotion>> {

	@ElementList(inline = true, required = false)
	private List<Promotion> entries;

	public List<Promotion> getEntries() {
		return entries;
	}

	public void setEntries(List<Promotion> entries) {
		this.entries = entries;
	}

	@Override
	public String toString() {
		return ModelPrinter.printCompleteObject(this);
	}

	/**
	 * A feed without entries leaves the field null, so unwrap() returns a new empty list.
	 */
	@Override
	public List<Promotion> unwrap() {
		return entries != null ? entries : new ArrayList<>();
	}
}
