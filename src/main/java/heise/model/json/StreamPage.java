/*
 * Models a page of stream content as Jackson reads it: a list of Stream objects, each with an id,
 * a title and its StreamEntry items under the key "stream". getStreamEntries flattens all streams
 * into one list for display. Unlike the entry types, this class is not Parcelable.
 */
package heise.model.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.utils.ModelPrinter;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of the online content: one or more streams, each a list of entries.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StreamPage {

    private List<Stream> streams;

    @JsonProperty("streams")
    public List<Stream> getStreams() {
        return streams;
    }

    @JsonProperty("streams")
    public void setStreams(List<Stream> streams) {
        this.streams = streams;
    }

    /**
     * The entries of all streams in their order; empty when the page has no streams.
     */
    @JsonIgnore
    public List<StreamEntry> getStreamEntries() {
        // Builds a fresh list on every call, so changes to it never reach the page's streams. For
        // example, streams of 3 and 2 entries give 5 entries, with the first stream's 3 coming
        // first.
        List<StreamEntry> entries = new ArrayList<>();
        if (streams != null) {
            for (Stream s : streams) {
                // A stream without a "stream" key has a null list and contributes nothing.
                if (s.getStream() != null) {
                    entries.addAll(s.getStream());
                }
            }
        }
        return entries;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Stream {

        private String id;
        private String title;
        /**
         * Named after its JSON key; it holds this stream's entries in the order the server sent
         * them.
         */
        private List<StreamEntry> stream;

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

        @JsonProperty("stream")
        public List<StreamEntry> getStream() {
            return stream;
        }

        @JsonProperty("stream")
        public void setStream(List<StreamEntry> stream) {
            this.stream = stream;
        }

        @Override
        public String toString() {
            return ModelPrinter.printCompleteObject(this);
        }
    }
}
