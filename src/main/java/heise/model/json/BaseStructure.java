/*
 * Holds the entry document that Jackson reads from the online content JSON: an id, a Link for the
 * prime stream and a list of Stream entries, each with its own id, title and Link. Unknown JSON
 * keys are skipped at both levels, and toString on either type defers to ModelPrinter.
 */
package heise.model.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.utils.ModelPrinter;

import java.util.List;

/**
 * Entry point of the online content (Kiosk.online_content_url): its own link (the prime stream)
 * and the further streams shown as news tabs.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseStructure {

    private String id;
    private Link link;
    /**
     * Null when the JSON has no streams key; otherwise entries keep the order of the JSON array.
     */
    private List<Stream> streams;

    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("id")
    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty("link")
    public Link getLink() {
        return link;
    }

    @JsonProperty("link")
    public void setLink(Link link) {
        this.link = link;
    }

    @JsonProperty("streams")
    public List<Stream> getStreams() {
        return streams;
    }

    @JsonProperty("streams")
    public void setStreams(List<Stream> streams) {
        this.streams = streams;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }

    /**
     * Static nested, so Jackson can create it without an outer BaseStructure instance; the public
     * no-arg constructor below serves the same purpose.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Stream {

        private String id;
        private String title;
        private Link link;

        public Stream() {
        }

        @JsonProperty("id")
        public String getId() {
            return id;
        }

        @JsonProperty("id")
        public void setId(String id) {
            this.id = id;
        }

        @JsonProperty("title")
        public String getTitle() {
            return title;
        }

        @JsonProperty("title")
        public void setTitle(String title) {
            this.title = title;
        }

        @JsonProperty("link")
        public Link getLink() {
            return link;
        }

        @JsonProperty("link")
        public void setLink(Link link) {
            this.link = link;
        }

        @Override
        public String toString() {
            return ModelPrinter.printCompleteObject(this);
        }
    }
}
