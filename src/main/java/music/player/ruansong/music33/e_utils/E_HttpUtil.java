package music.player.ruansong.music33.e_utils;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * One OkHttpClient shared by every search. When the system property music.api.base is set (for
 * example http://127.0.0.1:8089), each request's scheme, host and port go there, path and query
 * kept; unset, requests go where the caller's URL says.
 */
public class E_HttpUtil {
    public static final String API_BASE = "music.api.base";

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(chain -> {
                Request request = chain.request();
                String base = System.getProperty(API_BASE);
                if (base == null || base.isEmpty()) {
                    return chain.proceed(request);
                }
                HttpUrl target = HttpUrl.get(base);
                HttpUrl url = request.url().newBuilder()
                        .scheme(target.scheme()).host(target.host()).port(target.port()).build();
                return chain.proceed(request.newBuilder().url(url).build());
            })
            .build();

    public static OkHttpClient getOkhttpClient() {
        return client;
    }

    /** Sends a GET for url on the shared client; the callback hears the answer. */
    public static void getHttpResponse(String url, Callback callback) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }
}
