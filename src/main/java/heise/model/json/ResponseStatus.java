/*
 * Carries the outcome of a request. Jackson fills error and message from a server error body,
 * while the numeric code is never read from JSON and is set by the caller through the constructor
 * or setCode. getErrorMessage picks the text to show.
 */
package heise.model.json;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.utils.ModelPrinter;

/**
 * Status of a request: the HTTP (or task) code, and for an error body the server's error key and
 * message ({"error": "...", "message": "..."}).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseStatus {

    private int code;
    private String error;
    private String message;

    public ResponseStatus() {
    }

    public ResponseStatus(int code) {
        this.code = code;
    }

    @JsonIgnore
    public int getCode() {
        return code;
    }

    @JsonIgnore
    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Null unless the server sent an error.
     */
    @JsonProperty("error")
    public String getError() {
        return error;
    }

    @JsonProperty("error")
    public void setError(String error) {
        this.error = error;
    }

    @JsonProperty("message")
    public String getMessage() {
        return message;
    }

    @JsonProperty("message")
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The server's message, or its error key when it sent no message.
     */
    @JsonIgnore
    public String getErrorMessage() {
        // An empty string counts as missing: message "" with error "x" yields "x", and when both
        // are missing the result is null.
        return !TextUtils.isEmpty(message) ? message : error;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
