package com.ixlelix.laguslankoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads a live stream's Shoutcast status from the 7.html page of the stream's server and hands it
 * to the listener on the main thread. A failure is reported with onError(stream uri, code): -1
 * for a page without the seven fields, -2 when the server can't be reached, -3 for an answer that
 * is not such a page; onLoaded(ShoutcastInfo.empty()) follows it.
 */
class TrackInfoLoader extends TrackInfoTask<String, ShoutcastInfo> {
    interface Listener {
        void onLoaded(ShoutcastInfo info);
        void onError(String uri, int code);
    }

    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/120 Mobile Safari/537.36";
    private static final int TIMEOUT_MILLIS = 10000;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Listener listener;
    private String streamUri;
    /**
     * Set by doInBackground; 0 when the page was read.
     */
    private int errorCode;

    TrackInfoLoader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        streamUri = uris[0];
        try {
            URL stream = new URL(streamUri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                connection.setRequestProperty("User-Agent", USER_AGENT);
                String type = connection.getContentType();
                type = (type != null) ? type.toLowerCase(Locale.ROOT) : "";
                if ((connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                        || !(type.startsWith("text/html") || type.startsWith("text/plain"))) {
                    return fail(-3);
                }
                ShoutcastInfo info = parse(read(connection.getInputStream()));
                return (info != null) ? info : fail(-1);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return fail(-2);
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (errorCode != 0) {
            listener.onError(streamUri, errorCode);
        }
        listener.onLoaded(info);
    }

    private ShoutcastInfo fail(int code) {
        errorCode = code;
        return ShoutcastInfo.empty();
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Reads "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song
     * title" from the page's body, tags stripped; the title keeps its own commas. Null when the
     * body doesn't hold those fields.
     */
    private static ShoutcastInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        if (body.find()) {
            page = body.group(1);
        }
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields[6].trim());
    }
}
