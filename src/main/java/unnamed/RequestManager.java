package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * Process-wide holder of one request queue. Every post goes through getInstance, so all requests
 * share it.
 */
public class RequestManager {

    private xb requestQueue;
    private xq imageLoader;

    private static RequestManager instance;

    private RequestManager(Context context) {
        // The queue is built once, from the first context passed. Later contexts are ignored while
        // the queue exists.
        requestQueue = getRequestQueue(context);

        // LRU image cache that is built but never handed to the loader
        new xq.b() {
            private final do_<String, Bitmap> cache = new do_<String, Bitmap>(50);
            @Override
            public Bitmap a(String url) {
                return cache.a(url);
            }

            @Override
            public void a(String url, Bitmap bitmap) {
                cache.a(url, bitmap);
            }
        };

        // Cache that stores nothing, so every image lookup misses and is fetched again.
        xq.b noCache = new xq.b() {
            @Override
            public Bitmap a(String url) {
                return null;
            }

            @Override
            public void a(String url, Bitmap bitmap) {
            }
        };

        imageLoader = new xq(requestQueue, noCache);
    }

    /**
     * synchronized so concurrent first calls create a single instance. Only the first caller's
     * context is used.
     */
    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    /**
     * Acts on the shared queue whatever context is given.
     */
    public void cancelAll(Context context) {
        getRequestQueue(context).a();
    }

    public xb getRequestQueue(Context context) {
        if (requestQueue == null) {
            // getApplicationContext() is key, it keeps you from leaking the
            // Activity or BroadcastReceiver if someone passes one in.
            requestQueue = xx.a(context.getApplicationContext().getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Posts _body as UTF-8 plain text. A null body sends no bytes.
     */
    public static void postText(Context context, String url, int method, final String _body
            , xc.b<String> listener, xc.a errorListener) {

        xv jsonRequest = new xv(method, url, listener, errorListener) {
            @Override
            public byte[] p() {
                try {
                    // UTF-8 is a charset every Java platform must support, so the catch branch is
                    // not expected to run.
                    return _body == null ? null : _body.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    xf.d("Unsupported Encoding while trying to get the bytes of %s using %s", _body, "utf-8");
                    return null;
                }
            }

            @Override
            public String o() {
                return "text/plain; charset=utf-8";
            }
        };

        getInstance(context).getRequestQueue(context).a(jsonRequest);
    }

    /**
     * Posts a JSON body. When the server answered with a body, that body becomes the error
     * message.
     */
    public static void postJson(Context context, String url, int method, final JSONObject _body
            , xc.b<JSONObject> listener, xc.a errorListener) {

        xs jsonRequest = new xs(method, url, _body, listener, errorListener) {
            @Override
            protected VolleyError a(VolleyError volleyError) {
                // The replacement error is decoded with the platform default charset and carries
                // no networkResponse. The error listener then cannot see the status code.
                if(volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    volleyError = new VolleyError(new String(volleyError.networkResponse.data));
                }

                return volleyError;
            }
        };

        getInstance(context).getRequestQueue(context).a(jsonRequest);
    }
}
