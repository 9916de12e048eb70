/*
 * Configures Glide for the whole app. Images decode as RGB_565 by default, and GlideUrl loads go
 * through an OkHttpClient whose TLS trust manager is a CombinedTrustManager built from the
 * HeiseKeystore key store. If building that client fails, the error is printed and the loader is
 * simply not registered.
 */
package heise.utils;

import android.content.Context;

import androidx.annotation.Keep;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

import java.io.InputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import okhttp3.OkHttpClient;

import timber.log.Timber;

@Keep
@GlideModule
public class GlideConfiguration extends AppGlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        Timber.d("Apply Glide options");
        // PREFER_RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, which halves memory
        // use for images without transparency.
        builder.setDefaultRequestOptions(new RequestOptions().format(DecodeFormat.PREFER_RGB_565));
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        super.registerComponents(context, glide, registry);

        Timber.d("Register Glide components");
        try {
            // The key store is built once per process by HeiseKeystore.getInstance; any exception
            // from creating it lands in the catch below.
            CombinedTrustManager trustManager = new CombinedTrustManager(HeiseKeystore.getInstance(context).getKeyStore());

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Installs only the given trust manager and leaves key managers and the random source
            // at their defaults.
            sslContext.init(null, new TrustManager[] { trustManager }, null);

            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                    .build();

            registry.append(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(okHttpClient));
        } catch (Exception e) {
            // On failure nothing is registered here, and Glide keeps whatever loaders it already
            // has for GlideUrl.
            e.printStackTrace();
        }

    }
}
