/*
 * Maps one feed entry with title, content and link for the Simple XML converter; a missing element
 * stays null and unknown elements are skipped.
 */
package heise.model.xml;

import heise.utils.ModelPrinter;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One entry of the promotion feed, an "entry" element directly under "feed"; the application
 * keeps the first one.
 */
@Root(strict = false, name = "entry")
public class Promotion {

    @Element(required = false)
    private String title;

    /**
     * Read as character data, so markup in the content can arrive as CDATA.
     */
    @Element(required = false, data = true)
    private String content;

    @Element(required = false)
    private String link;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getLink() {
        return link;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
