package unnamed;

import com.android.volley.ParseError;
import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Answer of the account server, {"code": n, "data": ...}: hands the code and the data, read as the
 * listener's class, to the listener. A JSONObject listener gets the whole answer; any other class
 * is filled by its fromJson(JSONObject) from "data". An answer that can't be read goes to the
 * error listener.
 */
public class ApiRequest<T> implements Response.Listener<JSONObject> {

    public abstract static class ApiResponseListener<T> {
        private final Class<T> type;

        public ApiResponseListener(Class<T> type) {
            this.type = type;
        }

        public abstract void onResponse(int code, T result);
    }

    private final ApiResponseListener<T> listener;
    private final Response.ErrorListener errorListener;

    public ApiRequest(ApiResponseListener<T> listener, Response.ErrorListener errorListener) {
        this.listener = listener;
        this.errorListener = errorListener;
    }

    public Response.ErrorListener getErrorListener() {
        return errorListener;
    }

    @Override
    public void onResponse(JSONObject response) {
        T result;
        try {
            result = read(response);
        } catch (Exception e) {
            errorListener.onErrorResponse(new ParseError(e));
            return;
        }
        listener.onResponse(response.optInt("code", -1), result);
    }

    private T read(JSONObject response) throws Exception {
        if (listener.type.isInstance(response)) {
            return listener.type.cast(response);
        }
        JSONObject data = response.optJSONObject("data");
        if (data == null) {
            return null;
        }
        T result = listener.type.newInstance();
        listener.type.getMethod("fromJson", JSONObject.class).invoke(result, data);
        return result;
    }
}
