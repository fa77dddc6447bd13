package util;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;
import com.pasarkuota.apk.R;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * Sends the app's API requests on Volley: a form-encoded POST of the params (keys as given, such as
 * "requests[0]") to the URL. The callback runs on the main thread with the raw body, or with a
 * message that can be shown to the user.
 */
public class ApiClient {
    /**
     * One queue for the whole app, made by the first ApiClient; the lock keeps two threads from
     * making two.
     */
    private static RequestQueue queue;
    private final Context context;

    public ApiClient(Context context) {
        this.context = context;
        synchronized (ApiClient.class) {
            if (queue == null) {
                // NoCache: no answer is ever served from a cache.
                queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
                queue.start();
            }
        }
    }

    public void request(String url, Map<String, String> params, ApiCallback callback) {
        // Every Volley failure, whatever its cause, reaches onError with this same text.
        String error = context.getString(R.string.error_connecting);
        StringRequest request = new StringRequest(Request.Method.POST, url, callback::onSuccess, e -> callback.onError(error)) {
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes these into the POST body.
                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // JSON is UTF-8 unless the server names another charset.
                Charset charset = Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                return Response.success(new String(response.data, charset), HttpHeaderParser.parseCacheHeaders(response));
            }
        };
        // An order or a transfer must not be sent twice, so a request is never retried.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    public interface ApiCallback {
        void onSuccess(String response);

        void onError(String message);
    }
}
