package com.valtavel.telaouat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Reads a live stream's figures from its host's SHOUTCAST-style status page, http://host:port/7.html,
 * whose body is "current listeners,stream status,peak,max,unique listeners,bitrate,song title".
 * The genre comes from the icy-genre header the stream sends when asked with Icy-MetaData: 1.
 * A page that cannot be read or is not such a status page gives PlaylistResult.empty().
 */
public class StreamMetadataTask extends BaseMetadataTask<String> {
    private static final int TIMEOUT_MS = 10000;
    // A status page is a single short line; anything longer is not one.
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    public StreamMetadataTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected PlaylistResult doInBackground(String... uris) {
        if (uris == null || uris.length == 0 || uris[0] == null) {
            return PlaylistResult.empty();
        }
        try {
            URL streamUrl = new URL(uris[0]);
            String protocol = streamUrl.getProtocol().toLowerCase(Locale.US);
            if (!"http".equals(protocol) && !"https".equals(protocol)) {
                return PlaylistResult.empty();
            }
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            String page = readPage(statusUrl);
            if (page == null || isCancelled()) {
                return PlaylistResult.empty();
            }
            int[] figures = parseStatus(page);
            if (figures == null) {
                return PlaylistResult.empty();
            }
            String genre = isCancelled() ? "" : readGenre(streamUrl);
            // figures: current, status, peak, max, unique, bitrate
            return new PlaylistResult(genre, figures[1], figures[0], figures[4], figures[2], figures[3], figures[5]);
        } catch (IOException e) {
            return PlaylistResult.empty();
        } catch (RuntimeException e) {
            return PlaylistResult.empty();
        }
    }

    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // SHOUTCAST hosts serve 7.html only to browsers; others get the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        return connection;
    }

    /**
     * The page's text, or null when it cannot be had or is too long to be a status page.
     */
    private static String readPage(URL url) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    if (out.size() > MAX_PAGE_BYTES) {
                        return null;
                    }
                }
                return new String(out.toByteArray(), Charset.forName("UTF-8"));
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The six numbers of a status page (current, status, peak, max, unique, bitrate), or null
     * when the text is not one. The song title after them may itself hold commas and is not used.
     */
    private static int[] parseStatus(String page) {
        String text = page;
        String lower = page.toLowerCase(Locale.US);
        int bodyStart = lower.indexOf("<body");
        if (bodyStart != -1) {
            int contentStart = lower.indexOf('>', bodyStart);
            int bodyEnd = lower.indexOf("</body", contentStart + 1);
            if (contentStart == -1) {
                return null;
            }
            text = page.substring(contentStart + 1, bodyEnd != -1 ? bodyEnd : page.length());
        }
        text = text.replaceAll("<[^>]*>", "").trim();
        String[] parts = text.split(",", 7);
        if (parts.length < 6) {
            return null;
        }
        int[] figures = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                figures[i] = Integer.parseInt(parts[i].trim());
                if (figures[i] < 0) {
                    return null;
                }
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return figures;
    }

    /**
     * The genre the stream announces in its icy-genre header, or "" when it gives none.
     */
    private static String readGenre(URL streamUrl) {
        HttpURLConnection connection = null;
        try {
            connection = open(streamUrl);
            connection.setRequestProperty("Icy-MetaData", "1");
            connection.getResponseCode();
            String genre = connection.getHeaderField("icy-genre");
            return genre != null ? genre.trim() : "";
        } catch (IOException e) {
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
