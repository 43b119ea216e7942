/*
 * Runs one HTTP or HTTPS request on its own background thread and reports the outcome through two
 * Result callbacks. The constructor stores the target, headers, query parameters, body and
 * timeouts. execute starts the thread, which adds the encoded parameters to the url, opens the
 * connection, sends the headers and any body, then reads the status and the full response before
 * disconnecting. Any exception along the way ends in onError with the text read so far; otherwise
 * onSuccess gets the body and status. Both callbacks run on the request thread.
 */
package com.siemens.cordova.plugin.connectionservicedesigo;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/*
*   Class created to perform the http requests in a background thread
 */
public class Request {
    private String LogTag = "ConnectionService::[Request]";

    private String url;
    private String method;
    private HashMap<String,String> headers;
    private HashMap<String, String> parameters;
    private String postData;
    private int connectionTimeout;
    private int readTimeout;
    /**
     * Called with the body and status after a completed read; if null, the result is only logged.
     */
    private Result onSuccess;
    /**
     * Called when any step throws, with the text read so far (usually empty) and the status, which
     * is still 0 if the failure came before a response code was read.
     */
    private Result onError;

    /**
     * The Thread is created with the instance, so each Request runs once: a second execute starts
     * the same Thread and throws IllegalThreadStateException.
     */
    private Thread requestThread = new Thread() {
        @Override
        public void run() {
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.ROOT);

            String lastPathSegment = "";
            int statusCode = 0;
            HttpURLConnection httpRequest = null;
            StringBuilder response = new StringBuilder();

            try {
                String target = url;
                String[] splitUrl = target.split("/");

                lastPathSegment = splitUrl[splitUrl.length - 1];

                if(parameters!=null)
                {
                    Iterator<String> it = parameters.keySet().iterator();
                    if(it.hasNext())
                    {
                        target += "?";
                        while (it.hasNext())
                        {
                            //Element should be K=V&
                            String key = it.next();
                            String value = parameters.get(key);

                            target += key + "=" + URLEncoder.encode(value, "UTF-8") + "&";
                        }

                        //Remove the last &
                        target = target.substring(0, target.length()-1);
                    }
                }

                URL sourceUrl = new URL(target);

                // The scheme test reads the original url; a url shorter than five characters
                // throws here, and the catch reports it through onError.
                if(url.substring(0, 5).equals("https"))
                {
                    // Delegates each check to the default verifier.
                    HostnameVerifier hv = new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                        }
                    };

                    //Set the actual implementation of the host verifier when opening the connection
                    HttpsURLConnection sslRequest = (HttpsURLConnection) sourceUrl.openConnection();
                    sslRequest.setHostnameVerifier(hv);
                    httpRequest = sslRequest;
                }
                else {
                    httpRequest = (HttpURLConnection) sourceUrl.openConnection();
                }

                httpRequest.setRequestMethod(method);

                if (headers != null) {
                    for (String key : headers.keySet()) {
                        httpRequest.addRequestProperty(key, headers.get(key));
                    }
                }
                // Both timeouts are in milliseconds, and 0 means wait without limit.
                httpRequest.setReadTimeout(readTimeout);
                httpRequest.setConnectTimeout(connectionTimeout);

                if(postData!=null) {
                    // Content-Length counts UTF-8 bytes, not characters, so "é" counts as 2.
                    byte[] outputInBytes = postData.getBytes("UTF-8");
                    httpRequest.addRequestProperty("Content-Length", String.valueOf(outputInBytes.length));
                    httpRequest.setDoOutput(true);
                    OutputStream os = httpRequest.getOutputStream();
                    os.write(outputInBytes);
                    os.close();
                }


                Log.i(LogTag, "Request - Getting status");
                statusCode = httpRequest.getResponseCode();

                Log.i(LogTag, lastPathSegment + " - Got status " + statusCode + " at " + timeFormat.format(new Date(System.currentTimeMillis())));

                // For a status of 400 or above getInputStream throws, so such a response ends in
                // onError with an empty body and the real status.
                BufferedReader sourceBuffer = new BufferedReader(new InputStreamReader(httpRequest.getInputStream()));

                String line;
                while ((line = sourceBuffer.readLine()) != null) {
                    // readLine strips line terminators, so a multi-line body is joined into one
                    // line.
                    response.append(line);
                }
                sourceBuffer.close();
            }
            catch (Exception ex)
            {
                Log.e(LogTag, lastPathSegment + " - Exception reading response from server - " + ex.getMessage());

                if(httpRequest!=null)
                    httpRequest.disconnect();

                if(onError!=null)
                    onError.callback(response.toString(), statusCode);

                //Ends the current thread execution
                return;
            }
            httpRequest.disconnect();

            Log.i(LogTag, lastPathSegment + " - Request completed with status " + statusCode + " at " + timeFormat.format(new Date(System.currentTimeMillis())));

            if(onSuccess!=null)
                onSuccess.callback(response.toString(), statusCode);
        }

    };

    /**
     * url and method must be non-null; headers, parameters, postData and either callback may be
     * null.
     */
    Request(String url, String method, HashMap<String,String> headers,  HashMap<String,String> parameters, String postData, int connectionTimeout, int readTimeout, Result onSuccess, Result onError)
    {
        this.url = Objects.requireNonNull(url);
        this.method = Objects.requireNonNull(method);
        this.connectionTimeout = connectionTimeout;
        this.readTimeout = readTimeout;
        this.headers = headers;
        this.parameters = parameters;
        this.postData = postData;
        this.onSuccess = onSuccess;
        this.onError = onError;
    }

    public void execute()
    {
        requestThread.start();
    }

    //Only drops the callbacks; the running request is not stopped and this is not thread safe
    public void cancel()
    {
        onError = null;
        onSuccess = null;
    }

    public interface Result
    {
        /**
         * Called on the request thread, not the caller's thread.
         */
        void callback(String responseText, int status);
    }
}
