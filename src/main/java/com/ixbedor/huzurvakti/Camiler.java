/*
 * Queries the public Overpass API for muslim places of worship, both nodes and ways, within a
 * radius of a point. It returns the raw response body for the caller to parse, or an empty string
 * on any failure. Each call makes one blocking POST, so it has to run off the main thread, which
 * is why Kopru.camiler starts a new thread for it.
 */
package com.ixbedor.huzurvakti;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

/** Yakın camiler (Overpass API, anahtarsız). Android HttpURLConnection ile. */
final class Camiler {
    private Camiler() {}

    /** Çevredeki cami/mescit noktaları, ham Overpass JSON'u; hata olursa "" */
    static String ara(double enlem, double boylam, int metre) {
        // Declared outside the try so that finally can disconnect on every path, including the
        // early return.
        HttpURLConnection conn = null;
        try {
            // Yalnız müslüman ibadet yerleri (düğüm ve alan) sorgulanır
            String sorgu = String.format(Locale.US,
                    "[out:json][timeout:20];("
                    + "node[\"amenity\"=\"place_of_worship\"][\"religion\"=\"muslim\"]"
                    + "(around:%d,%.5f,%.5f);"
                    + "way[\"amenity\"=\"place_of_worship\"][\"religion\"=\"muslim\"]"
                    + "(around:%d,%.5f,%.5f););out center 80;",
                    metre, enlem, boylam, metre, enlem, boylam);
            // Coordinates are formatted to five decimals under Locale.US so that a device locale
            // using decimal commas cannot corrupt the query.
            conn = (HttpURLConnection) new URL("https://overpass-api.de/api/interpreter")
                    .openConnection();
            // Timeouts are in milliseconds, and the read limit exceeds the query's own 20 second
            // server timeout.
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(25000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("User-Agent", "HuzurVakti/1 (+https://app.example/)");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = conn.getOutputStream();
            // The query travels URL-encoded in a single data= form field, matching the
            // Content-Type set above.
            os.write(("data=" + URLEncoder.encode(sorgu, "UTF-8")).getBytes("UTF-8"));
            os.close();
            // A non-200 status gives the same empty string as an exception.
            if (conn.getResponseCode() != 200) return "";
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            // The whole body is buffered and decoded as UTF-8; a read returning 0 or -1 ends the
            // loop.
            return new String(bos.toByteArray(), "UTF-8");
        } catch (Exception ignored) {
            return "";
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
