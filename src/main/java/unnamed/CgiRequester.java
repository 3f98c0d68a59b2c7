/*
 * Sends a JSON command to a URL and turns the reply into a typed result object for the subclass
 * callbacks. sendRequest parses the command text, then hands it to NetworkManager with a response
 * listener and an error listener. On a reply, a new instance of cgiClass parses it, and its result
 * code picks onSuccess with that instance or onError with its message. Transport failures and
 * parsing exceptions both end in onError with a fixed text.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import eu.dallevo.android.g2016.config.SDK_G2016_CGI;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CgiRequester<T extends SDK_G2016_CGI> implements ResultCallback3<T> {
    private Context context;
    /**
     * Instantiated reflectively for each reply, so the class needs an accessible no-argument
     * constructor.
     */
    private Class<T> cgiClass;


    public CgiRequester(Class<T> cgiClass, Context context) {
        this.context = context;
        this.cgiClass = cgiClass;
    }

    public void sendRequest(String url, String command) {
        // If command is not valid JSON, the exception is only printed and neither callback runs.
        try {
            JSONObject jsonObject = new JSONObject(command);
            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        SDK_G2016_CGI cgi = cgiClass.newInstance();
                        cgi.handleResponse(response);
                        if (cgi.getResult() == SDK_G2016_CGI.ResultCode.SUCCESS) {

                            onSuccess((T) cgi);
                        } else {
                            onError(cgi.getErrorMessage());
                        }
                    } catch (Exception e) {
                        // Any exception above, whether from newInstance, handleResponse or the
                        // callback itself, is reported with this one message.
                        onError("Erreur JSON");
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // networkResponse is null when no HTTP response arrived; the empty catch
                    // swallows that so onError still runs.
                    try {
                        error.printStackTrace();
                        Log.e("SID-BB Volley", "error code = " + error.networkResponse.statusCode);
                        Log.e("SID-BB Volley", "error = " + error.getCause());
                    } catch (Exception e) {
                    }

                    onError("Erreur HTTP");
                }
            };

            NetworkManager.getInstance(this.context);
            NetworkManager.postJson(this.context, url, 1, jsonObject, listener, errorListener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public abstract void onSuccess(T result);

    @Override
    public abstract void onError(String error);
}
