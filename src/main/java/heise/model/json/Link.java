/*
 * Holds one server URL that Jackson fills from the "url" key and that travels between Android
 * components as a Parcelable. Callers use getAbsoluteUrl to get a loadable address: a full http(s)
 * URL passes through unchanged, and anything else is resolved against Constants.BASE_URL.
 * getAbsoluteUrlWithCampaign builds on that result and appends a query parameter that names the
 * app's package.
 */
package heise.model.json;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import heise.remoting.Constants;
import heise.utils.ModelPrinter;

import okhttp3.HttpUrl;

/**
 * A link of the online content (streams, entries, pages). The url may be absolute or relative to
 * the server's base address.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Link implements Parcelable {

    /**
     * The raw value as the server sent it, either absolute or relative; it is the only entry the
     * parcel carries.
     */
    private String url;

    public Link() {
    }

    protected Link(Parcel in) {
        url = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Link> CREATOR = new Creator<Link>() {
        @Override
        public Link createFromParcel(Parcel in) {
            return new Link(in);
        }

        @Override
        public Link[] newArray(int size) {
            return new Link[size];
        }
    };

    @JsonProperty("url")
    public String getUrl() {
        return url;
    }

    @JsonProperty("url")
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * An absolute url is returned as it is; a relative one is resolved against Constants.BASE_URL,
     * e.g. "news/stream/1" gives BASE_URL + "news/stream/1".
     */
    @JsonIgnore
    public String getAbsoluteUrl() {
        // HttpUrl.parse returns null for anything that is not a full http or https URL, so a
        // non-null result means the value is already absolute.
        if (HttpUrl.parse(url) != null) {
            return url;
        }
        // resolve returns null when the value cannot be joined to the base URL; in that case the
        // raw value is returned rather than null.
        HttpUrl resolved = HttpUrl.parse(Constants.BASE_URL).resolve(url);
        return resolved != null ? resolved.toString() : url;
    }

    /**
     * The absolute url with the campaign parameter (the app's package name) for links opened
     * outside the app.
     */
    @JsonIgnore
    public String getAbsoluteUrlWithCampaign(Context context) {
        String absoluteUrl = getAbsoluteUrl();
        HttpUrl parsed = HttpUrl.parse(absoluteUrl);
        // A result that still does not parse, such as a value that could not be resolved, is
        // returned without the parameter.
        if (parsed == null) {
            return absoluteUrl;
        }
        // addQueryParameter appends to the existing query, so a URL ending in ?x=1 gains an
        // ampersand, the parameter name and the package name.
        return parsed.newBuilder()
                .addQueryParameter(Constants.CAMPAIGN_PARAMETER, context.getPackageName())
                .build()
                .toString();
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
