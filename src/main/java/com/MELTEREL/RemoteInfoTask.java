package com.MELTEREL;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the status of a live stream from the status page of the stream's server
 * (scheme://host:port/7.html), whose body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle"
 * inside HTML tags.
 */
class RemoteInfoTask extends TrackInfoTask<String, StreamInfo> {

    /**
     * Receives the status on the main thread: onResult exactly once unless the task is cancelled,
     * after onError when the status could not be read.
     */
    interface ResultListener {
        void onResult(StreamInfo info);

        /**
         * @param html What the server sent ("" when nothing).
         * @param code The HTTP status of an error answer; -1 when the page could not be fetched,
         *             -3 when it is not a status page.
         */
        default void onError(String html, int code) {
        }

        default void onTaskCancelled() {
        }
    }

    /**
     * Applies to connecting and to each read separately, so a slow page can take longer in total.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final ResultListener listener;
    /**
     * Set by fail() on the worker thread and read in onPostExecute on the main thread.
     */
    private volatile String errorHtml;
    private volatile int errorCode;

    RemoteInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        String html = "";
        try {
            URL stream = new URL(urls[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // The server sends the page only to a browser; any other client gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                int code = connection.getResponseCode();
                // Answers of 400 and up carry their body in the error stream; getInputStream would
                // throw for them.
                InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                html = body != null ? read(body) : "";
                // Any answer other than 200 is a failure reported with its HTTP code.
                if (code != HttpURLConnection.HTTP_OK) return fail(html, code);
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return fail(html, -1);
        }
        StreamInfo info = parse(html);
        return info != null ? info : fail(html, -3);
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // Failure is recognised by identity with the shared empty instance; onResult still follows
        // with that instance.
        if (info == StreamInfo.empty()) {
            listener.onError(errorHtml, errorCode);
        }
        listener.onResult(info);
    }

    @Override
    protected void onCancelled(StreamInfo info) {
        listener.onTaskCancelled();
    }

    private StreamInfo fail(String html, int code) {
        errorHtml = html;
        errorCode = code;
        return StreamInfo.empty();
    }

    /**
     * @return The status in the page, or null when it holds none.
     */
    private static StreamInfo parse(String html) {
        // Tags are stripped and the split stops at 7 fields so commas in the song title stay in
        // it. "<body>12,1,40,100,30,128,A, B</body>" gives current 12, status 1, peak 40, max 100,
        // unique 30, bitrate 128, title "A, B".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) return null;
        try {
            return new StreamInfo(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = stream.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, count);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
