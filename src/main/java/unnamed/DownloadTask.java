package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Intermediaire pour le tache de telechargement d'un fichier HTTP/HTTPS de maniere facile à
 * tracer en arrière-plan
 */
public abstract class DownloadTask extends AsyncTask<String, Integer, String> {
    protected String text = "";
    protected ProgressListener<Integer> listener;
    protected List<?> results;

    // Ce facteur permet d'etalonner la progressbar vis à vis la longueur attendu vs les donnees recu
    protected double progressScale = 0.00;
    /**
     * Held weakly so the task does not keep the view or Context alive. get() may return null once
     * they are gone.
     */
    protected WeakReference<ProgressBar> progressBarRef;
    protected WeakReference<Context> contextRef;
    protected BaseCallback<Void> callback;
    /**
     * Applies only to connecting. The read timeout is fixed separately at 10 s.
     */
    protected int timeoutMillis = 15000;

    public DownloadTask(Context context, ProgressBar progressBar, BaseCallback<Void> callback) {
        this.progressBarRef = new WeakReference<ProgressBar>(progressBar);
        this.contextRef = new WeakReference<Context>(context);
        this.callback = callback;
    }

    // Given a string representation of a URL, sets up a GET connection and returns
    // the response body as a string, or null if the response code isn't 200.
    protected String download(String urlString) throws IOException {
        AppUtils.logInfo("downloadUrl: " + urlString);

        final int MAX_BUFFER_LENGTH = 512;
        BufferedReader bufferedReader = null;
        InputStream stream = null;
        HttpURLConnection connection = null;
        String result = null;

        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            // Timeout for reading InputStream set to 10000ms.
            connection.setReadTimeout(10000);
            // Timeout for connection.connect().
            connection.setConnectTimeout(timeoutMillis);
            // For this use case, set HTTP method to GET.
            connection.setRequestMethod("GET");
            // Already true by default; needs to be true since this
            // request is carrying an input (response) body.
            connection.setDoInput(true);
            // Open communications link (network traffic occurs here).
            connection.connect();
            int responseCode = connection.getResponseCode();
            AppUtils.logInfo("The response is: " + responseCode);

            // Any status other than 200, including other 2xx codes, returns null. The finally
            // block still disconnects.
            if (HttpURLConnection.HTTP_OK != responseCode) {
                return null;
            }
            // Retrive the response body as an InputStream.
            stream = connection.getInputStream();
            int totalBytes = 0;

            // The body is decoded as UTF-8 whatever charset the response declares.
            bufferedReader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            char buffer[] = new char[MAX_BUFFER_LENGTH];
            int s = -2;
            // getContentLength returns -1 when the server sends no length.
            int len = connection.getContentLength();

            StringBuilder response = new StringBuilder();
            while ((s = bufferedReader.read(buffer)) != -1) {
                response.append(buffer, 0, s);
                totalBytes += s;
                // Progress is characters read × scale ÷ length. For example, with a scale of 100
                // and a length of 2048, 512 characters give 25.
                publishProgress((int) (totalBytes * progressScale / len));
            }
            connection.disconnect();
            result = response.toString();
        } finally {
            // Closing the reader also closes the underlying stream.
            if (stream != null) {
                stream.close();
                bufferedReader.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        return result;
    }

    /**
     * Runs on the UI thread. It delegates to finish() so subclasses can override that instead.
     */
    @Override
    protected void onPostExecute(String result) {
        finish(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }

    /**
     * Only the first value is used. The bar may already have been collected, so it is checked
     * before use.
     */
    protected void updateProgress(Integer... progress_value) {
        super.onProgressUpdate(progress_value);
        int progress = progress_value[0];

        ProgressBar progressBar = progressBarRef.get();
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    /**
     * The result is only logged. The callback always receives null, so subclasses that need the
     * text must override this method.
     */
    protected void finish(String result) {
        super.onPostExecute(result);
        AppUtils.logInfo("POST exe :"+result);

        if ( null != callback)
        {
            callback.onData((Void) null);
        }
    }
}
