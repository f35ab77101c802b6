/*
 * Runs one HTTP request with Basic authentication and reports the outcome to an
 * IHttpRequestCallback, tagged with a caller-chosen command type. initWithArgs must be called
 * before start(). It opens the connection and sets headers, and for POST it also sends the body on
 * the calling thread. run() then reads the status and body on the new thread and maps the status
 * to success or an ErrorEnum ordinal. After reading a response it logs the body under the HTTP
 * category and disconnects.
 */
package com.seltalin.omnicfglib.utils;

import android.util.Base64;

import com.seltalin.omnicfglib.contants.ErrorEnum;
import com.seltalin.omnicfglib.interfaces.IHttpRequestCallback;
import com.seltalin.omnicfglib.system.DebugMessage;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsynHttpRequest extends Thread {

    /**
     * Invoked from this thread, not the thread that called start().
     */
    private IHttpRequestCallback callback;

    private HttpURLConnection urlConnection;
    /**
     * Echoed back in every callback so callers can tell requests apart.
     */
    private int cmdType;

    public final static int HTTP_METHOD_GET = 0;
    public final static int HTTP_METHOD_POST = 1;

    public AsynHttpRequest(IHttpRequestCallback callback) {
        this.callback = callback;
    }

    /**
     * I/O errors here are only printed; run still executes with whatever connection state
     * resulted.
     */
    public void initWithArgs(String user, String pass, String url, final int cmdType, final int method, final String postData) {
        try {
            URL ur = new URL(url);
            urlConnection = (HttpURLConnection) ur.openConnection();
            // Timeouts in milliseconds: 10 s to connect, 5 s per read.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(5000);
            // Headers must be set before the POST body opens the connection
            String userInfo = user + ":" + pass;
            // NO_WRAP keeps the encoded credentials on one line, as a header value requires.
            String basicAuth = "Basic " + Base64.encodeToString(userInfo.getBytes(), Base64.NO_WRAP);
            urlConnection.setRequestProperty("Authorization", basicAuth);
            // Any other method value leaves HttpURLConnection's default, GET.
            if (method == HTTP_METHOD_GET) {
                urlConnection.setRequestMethod("GET");
            } else if (method == HTTP_METHOD_POST) {
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);

                // getOutputStream connects, so the body is sent here, before start().
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.write(postData.getBytes("UTF-8"));
                wr.flush();
                wr.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.cmdType = cmdType;
    }

    @Override
    public void run() {
        // The thread was built without a Runnable, so this call does nothing.
        super.run();

        boolean bSuccess = true;
        int respCode = 0;
        try {
            // Connects and sends a GET request if initWithArgs did not already connect.
            respCode = urlConnection.getResponseCode();
        } catch (IOException e) {
            bSuccess = false;
            DebugMessage.getInstance().debug("Http Command Failed(IOException): " +  urlConnection.getURL(), DebugMessage.DEBUG_HTTP);
            e.printStackTrace();
        }
        // No status means no body to read; the caller sees ERROR_UNKNOWN.
        if (bSuccess == false) {
            callback.onFailed(cmdType, ErrorEnum.ERROR_UNKNOWN.ordinal());
            return;
        }

        try {
            StringBuilder sbRespose = new StringBuilder();
            // Error responses carry their body in the error stream, which may be absent
            InputStream in = respCode >= HttpURLConnection.HTTP_BAD_REQUEST
                    ? urlConnection.getErrorStream() : urlConnection.getInputStream();
            if (in != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String line = "";
                // readLine strips line breaks, so multi-line bodies are joined with nothing
                // between lines.
                while((line = br.readLine()) != null) {
                    sbRespose.append(line);
                }
                br.close();
            }

            String result = sbRespose.toString();
            // Only 200 counts as success; 404 maps to ERROR_WRONGDEVICE, 401 to ERROR_AUTH, and
            // anything else, including 201 or 204, to ERROR_UNKNOWN.
            switch (respCode) {
                case HttpURLConnection.HTTP_OK:
                    callback.onSuccess(cmdType, result);
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    callback.onFailed(cmdType, ErrorEnum.ERROR_WRONGDEVICE.ordinal());
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    callback.onFailed(cmdType, ErrorEnum.ERROR_AUTH.ordinal());
                    break;
                default:
                    callback.onFailed(cmdType, ErrorEnum.ERROR_UNKNOWN.ordinal());
                    break;
            }
            // Logged after the callback, so it reaches the debug panel when one is showing.
            DebugMessage.getInstance().debug(result,DebugMessage.DEBUG_HTTP);
        } catch (IOException e) {
            e.printStackTrace();
            // A failure while reading the body is reported as ERROR_UNKNOWN, even for a 200
            // status.
            callback.onFailed(cmdType, ErrorEnum.ERROR_UNKNOWN.ordinal());
        } finally {
            try {
                urlConnection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
