/*
 * Maps one feed entry for the Simple XML converter, which fills the private fields by reflection
 * because there are no setters. strict = false lets unknown child elements pass. required = false
 * leaves any absent element null. The dates stay plain text and are never parsed here.
 */
package heise.model.xml;

import heise.utils.ModelPrinter;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One message of the notifications feed, an "entry" element directly under "feed". Dates are
 * text in the form yyyy-MM-dd'T'HH:mm:ssZ, e.g. 2024-05-17T10:00:00+0200.
 */
@Root(strict = false, name = "entry")
public class Notification {

    @Element(required = false)
    private String title;

    /**
     * data = true marks the element as character data, so content that contains markup can arrive
     * in a CDATA section.
     */
    @Element(required = false, data = true)
    private String content;

    @Element(required = false)
    private String published;

    @Element(required = false)
    private String updated;

    @Element(required = false)
    private String image;

    @Element(required = false)
    private String url;

    /**
     * The XML element name contains an underscore, so it is given explicitly instead of being
     * taken from the field.
     */
    @Element(name = "url_description", required = false)
    private String urlDescription;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getPublished() {
        return published;
    }

    public String getUpdated() {
        return updated;
    }

    public String getImage() {
        return image;
    }

    /**
     * The image url without surrounding whitespace, so that Glide gets a loadable url.
     */
    public String getSanitizedImage() {
        // A null value stays null; a value with a leading space and a trailing newline loses both.
        return image == null ? null : image.trim();
    }

    public String getUrl() {
        return url;
    }

    public String getUrlDescription() {
        return urlDescription;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
