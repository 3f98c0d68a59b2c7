package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;

public class NetworkManager {
    private static boolean started = false;
    private static NetworkManager instance;
    private ImageLoader2 imageLoader;
    private RequestQueue requestQueue;

    private NetworkManager(Context context) {
        requestQueue = getRequestQueue(context);

        imageLoader = new ImageLoader2(requestQueue, new ImageLoader2.ImageCache() {
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(50);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public static boolean isStarted() {
        return started;
    }

    public synchronized static NetworkManager getInstance(Context context) {

        if (instance == null) {
            instance = new NetworkManager(context);
        }

        return instance;
    }

    public void start(Context context) {
        AppUtils.logInfo("Démarrage service réseau (isStarted="+started+")");
        if (started) return;

        getRequestQueue(context).start();

        started = true;
    }

    public RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            DiskCache cache = new DiskCache(context.getApplicationContext().getCacheDir(), 10 * 1024 * 1024);
            BasicNetwork network = new BasicNetwork(new HurlStack());
            requestQueue = new RequestQueue(cache, network);
        }
        return requestQueue;
    }

    public static void sendPlainTextRequest(Context context, String url, int method, final String body, Response.Listener<String> listener,
                                            Response.ErrorListener errorListener) {
        StringRequest request = new StringRequest(method, url, listener, errorListener) {

            @Override
            public byte[] getBody() {
                byte[] output = null;
                try {
                    output = body == null ? null : body.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.d("Unsupported Encoding while trying to get the bytes of %s using %s",
                            body, "utf-8");
                }
                return output;
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    return new VolleyError(new String(volleyError.networkResponse.data));
                }
                return volleyError;
            }

            @Override
            public String getBodyContentType() {
                return "text/plain; charset=utf-8";
            }
        };

        NetworkManager.getInstance(context).getRequestQueue(context).add(request);
    }
}
