/*
 * Fetches the statistics page of the server behind a stream address on a background thread and
 * parses it into a ShoutcastInfo, giving null when connecting, reading or parsing fails.
 */
package com.zalveto.afra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's details from its server's statistics page 7.html.
 */
class RemoteInfoTask extends InfoTask<String, ShoutcastInfo> {

    interface Callback extends InfoTask.Callback<ShoutcastInfo> {
    }

    RemoteInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            // Resolving "/7.html" against uris[0] keeps its scheme, host and port and replaces its
            // whole path, so a stream at path /live on port 8000 is asked for /7.html on port
            // 8000.
            connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Stream servers answer browsers' agents with the page, others with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            final ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                final byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    page.write(buffer, 0, n);
                }
            }
            return ShoutcastInfo.parse(page.toString("UTF-8"));
        } catch (IOException | NumberFormatException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
