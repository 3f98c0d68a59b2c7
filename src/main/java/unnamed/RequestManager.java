/*
 * Holds one Volley RequestQueue for the whole process, created lazily from the application
 * context, with static helpers that post a text or JSON body onto it. The first getInstance call
 * builds the queue and an ImageLoader whose cache stores nothing, and later calls reuse that
 * instance whatever context they pass. postJson also rewrites network errors so that the message
 * carries the server's response body.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class RequestManager {

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    /**
     * Set once by getInstance; synchronized on the class, so concurrent first calls still build
     * one instance.
     */
    private static RequestManager instance;

    private RequestManager(Context context) {
        requestQueue = getRequestQueue(context);

        // LRU image cache that is built but never handed to the loader
        new ImageLoader.ImageCache() {
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(50);
            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        };

        // Never returns or keeps bitmaps, so the loader holds no images in memory between
        // requests.
        ImageLoader.ImageCache noCache = new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return null;
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
            }
        };

        imageLoader = new ImageLoader(requestQueue, noCache);
    }

    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    /**
     * Starts the shared queue whatever context is given.
     */
    public void start(Context context) {
        getRequestQueue(context).start();
    }

    public RequestQueue getRequestQueue(Context context) {
        // Only the first call uses the context; once the queue exists, any later context is
        // ignored.
        if (requestQueue == null) {
            // getApplicationContext() is key, it keeps you from leaking the
            // Activity or BroadcastReceiver if someone passes one in.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext().getApplicationContext());
        }
        return requestQueue;
    }

    public static void postText(Context context, String url, int method, final String _body
            , Response.Listener<String> listener, Response.ErrorListener errorListener) {

        StringRequest jsonRequest = new StringRequest(method, url, listener, errorListener) {
            @Override
            public byte[] getBody() {
                try {
                    // A null body sends no body; otherwise the text is sent as UTF-8 bytes.
                    return _body == null ? null : _body.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.d("Unsupported Encoding while trying to get the bytes of %s using %s", _body, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "text/plain; charset=utf-8";
            }
        };

        // Going through getInstance creates the singleton on first use.
        getInstance(context).getRequestQueue(context).add(jsonRequest);
    }

    public static void postJson(Context context, String url, int method, final JSONObject _body
            , Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {

        // JsonObjectRequest serializes _body, and method is passed on as given, so the caller
        // chooses the Volley method code.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(method, url, _body, listener, errorListener) {
            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                // When the server returned a body, the error is replaced by one whose message is
                // that body decoded with the platform charset; the new error has no
                // networkResponse, so the status code and headers are lost.
                if(volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    volleyError = new VolleyError(new String(volleyError.networkResponse.data));
                }

                return volleyError;
            }
        };

        getInstance(context).getRequestQueue(context).add(jsonRequest);
    }
}
