package com.beldelin.platform.android;

import android.os.Bundle;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for the publisher platform SDK's report request (see Beldelin): a thread that POSTs
 * the params as a form to the url and logs the answer's status.
 */
public class eq extends Thread {
    private final String mUrl;
    private final Bundle mParams;

    public eq(String url, Bundle params) {
        mUrl = url;
        mParams = params;
    }

    @Override
    public void run() {
        try {
            StringBuilder form = new StringBuilder();
            for (String key : mParams.keySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(mParams.get(key)), "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            Log.i("Beldelin", "report " + mUrl + ": " + conn.getResponseCode());
            conn.disconnect();
        } catch (Exception e) {
            Log.e("Beldelin", "report " + mUrl + " failed: " + e);
        }
    }
}
