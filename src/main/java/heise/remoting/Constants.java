package heise.remoting;

import android.os.Build;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class Constants {

	/**
	 * Single-byte markers that tell an absent value (0x00) from a present one (0x01).
	 */
	public static final byte NULL_INDICATOR_BYTE = 0x00;
	public static final byte EXISTS_INDICATOR_BYTE = 0x01;

	public static final Charset UTF_8 = StandardCharsets.UTF_8;

	public static final String OS_ANDROID = "android";
	/**
	 * Evaluated once at class load. For example, model "X" on release "9" gives "X_9".
	 */
	public static final String DEVICE_NAME = Build.MODEL + "_" + Build.VERSION.RELEASE;
	public static final String DEVICE_TYPE_TABLET = "tablet";
	public static final String DEVICE_TYPE_PHONE = "phone";
	public static final String CLIENT_MAGAZINE_MAKE = "ch";
	public static final String CLIENT_STORE_AMAZON = "amazon";
	public static final String CLIENT_STORE_GOOGLE = "google";
	public static final String CLIENT_STORE_NONE = "none";

	public static final String READER_TYPE_SINGLE = "einzelheft";
	public static final String READER_TYPE_SUBSCRIBER = "abonnent";

	public static final String CAMPAIGN_PARAMETER = "wt_mc";

	/**
	 * The server address for WebService and the file URLs. Runs and tests point it elsewhere
	 * (e.g. a loopback stand-in) with the system property "heise.baseUrl"; it must end with '/'.
	 */
	public static final String BASE_URL = System.getProperty("heise.baseUrl", "https://epaper.magazine.example/zsdb/4/");

}
