package com.mivorio.dev546104.app985278;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Locale;

/**
 * Looks up a live stream's station info on the status page /7.html of the stream's server
 * (SHOUTcast v1). The page's body is one comma list: current listeners, status, peak listeners,
 * max listeners, unique listeners, bitrate and the song title, which may itself hold commas.
 */
final class StreamInfoTask extends InfoTask<String, StationInfo> {

    /**
     * Gets the result on the main thread. A failed lookup first reports onError, then
     * onStationInfo with StationInfo.empty(), so the page always ends its wait.
     */
    interface ResultListener {
        void onStationInfo(StationInfo info);

        /**
         * @param uri the stream uri that was looked up
         * @param code ERROR_NOT_STATUS_PAGE, ERROR_HTTP or ERROR_NO_ANSWER
         */
        void onError(String uri, int code);
    }

    /** The server answered, but with a page that is not a status list (a server of another kind). */
    static final int ERROR_NOT_STATUS_PAGE = -1;
    /** No answer: a bad uri, or the connection or the read failed. Worth trying again later. */
    static final int ERROR_NO_ANSWER = -2;
    /** The server answered with an HTTP error status: it has no status page. */
    static final int ERROR_HTTP = -3;

    private final ResultListener listener;
    private String uri;
    private int errorCode;

    StreamInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StationInfo doInBackground(String... uris) {
        HttpURLConnection connection = null;
        uri = uris[0];
        try {
            URI stream = URI.create(uri);
            connection = (HttpURLConnection) new URL("http", stream.getHost(), stream.getPort(), "/7.html")
                    .openConnection();
            // A v1 server serves its status page only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return fail(ERROR_HTTP);
            }
            String html = read(connection.getInputStream());
            StationInfo info = parse(html);
            return info != null ? info : fail(ERROR_NOT_STATUS_PAGE);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return fail(ERROR_NO_ANSWER);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StationInfo info) {
        if (errorCode != 0) {
            listener.onError(uri, errorCode);
        }
        listener.onStationInfo(info);
    }

    private StationInfo fail(int code) {
        errorCode = code;
        return StationInfo.empty();
    }

    /** The station info in a status page, or null when the page holds no status list. */
    private static StationInfo parse(String html) {
        String text = html;
        int body = html.toLowerCase(Locale.US).indexOf("<body");
        if (body >= 0) {
            text = html.substring(body);
        }
        String[] fields = text.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new StationInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
