/*
 * Process-wide singleton around a Volley RequestQueue with a 10 MiB disk cache under the app cache
 * directory, plus an ImageLoader backed by a 50-entry in-memory cache. The queue is built in the
 * constructor but does not process requests until start is called, and later calls to start do
 * nothing. The static helpers build string or JSON requests whose network errors are replaced by
 * an error carrying the server's response body as its message, and add them to the singleton's
 * queue.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class NetworkManager {
    /**
     * Static, so the started state covers the whole process and is shared with the singleton.
     */
    private static boolean started = false;
    private static NetworkManager instance;
    private ImageLoader imageLoader;
    private RequestQueue requestQueue;

    private NetworkManager(Context context) {
        requestQueue = getRequestQueue(context);

        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // sizeOf is not overridden, so the limit counts entries: at most 50 bitmaps, with the
            // least recently used removed first.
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
            // Only the first caller's Context is used; it serves only to reach the application
            // cache directory.
            instance = new NetworkManager(context);
        }

        return instance;
    }

    public void start(Context context) {
        AppUtils.logInfo("Démarrage service réseau (isStarted="+started+")");
        // Later calls only log, so the queue is started once.
        if (started) return;

        getRequestQueue(context).start();

        started = true;
    }

    public RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            // The queue is created here rather than through Volley's factory, which is why start
            // must be called before requests are processed.
            DiskBasedCache cache = new DiskBasedCache(context.getApplicationContext().getCacheDir(), 10 * 1024 * 1024);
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
                    // A null body sends no request body; otherwise UTF-8 bytes are sent, matching
                    // the declared content type.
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
                    // The new error has only the response body, decoded in the default charset, as
                    // its message; the status code and headers are dropped.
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

    /**
     * Posts a JSON body. When the server answered with a body, that body becomes the error
     * message.
     */
    public static void postJson(Context context, String url, int method, final JSONObject _body
            , Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {

        JsonObjectRequest jsonRequest = new JsonObjectRequest(method, url, _body, listener, errorListener) {
            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                // As with plain-text requests, the new error carries no networkResponse, only the
                // body text.
                if(volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    volleyError = new VolleyError(new String(volleyError.networkResponse.data));
                }

                return volleyError;
            }
        };

        NetworkManager.getInstance(context).getRequestQueue(context).add(jsonRequest);
    }
}
