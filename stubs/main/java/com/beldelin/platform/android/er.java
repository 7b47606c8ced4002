package com.beldelin.platform.android;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the publisher platform SDK's notice request (see Beldelin): a thread that GETs
 * the notice from the "notice_url" setting and answers (0, "", body), or a non-zero code with
 * the error message and "".
 */
public class er extends Thread {
    private final BeldelinNoticeUtil.GetNoticeListener mListener;

    public er(BeldelinNoticeUtil.GetNoticeListener listener) {
        mListener = listener;
    }

    @Override
    public void run() {
        String url = BeldelinConf.a("notice_url");
        if (url == null || url.isEmpty()) {
            mListener.onComplete(1, "no notice url", "");
            return;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                mListener.onComplete(code, conn.getResponseMessage(), "");
                return;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                body.write(buf, 0, n);
            }
            in.close();
            conn.disconnect();
            mListener.onComplete(0, "", body.toString("UTF-8"));
        } catch (Exception e) {
            mListener.onComplete(-1, String.valueOf(e.getMessage()), "");
        }
    }
}
