package com.ixbedor.huzurvakti;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's three outside servers, none reachable here: one HTTPS server on
 * 127.0.0.1:443 in the running JVM. The build's hosts file (-Djdk.net.hosts.file) sends their names
 * here and its self-signed certificate (the key store below, also the JVM's trust store) carries them.
 * <ul>
 * <li>overpass-api.de (Camiler.ara): POST /api/interpreter, form field {@code data} in Overpass QL;
 *     each {@code node|way[tags](around:m,lat,lon)} statement picks the places of stubs/camiler.json
 *     (OpenStreetMap data) of that type and tags within m metres → {"elements":[…]}; 400 on bad
 *     coordinates or a query without around.</li>
 * <li>api.example (PanelIs.cek): GET /huzur/api/icerik → the maker's content JSON, the file
 *     -Dsunucu.panel (default stubs/panel.json) read at each request.</li>
 * <li>everyayah.com (Kopru.sesIndir): GET /data/&lt;kari&gt;/&lt;file&gt; → that file of the folder
 *     -Dsunucu.ses as audio/mpeg.</li>
 * </ul>
 * Anything else → 404.
 */
public final class Sunucu {
    private Sunucu() {}

    static final Pattern SORGU = Pattern.compile(
            "(node|way)((?:\\[[^\\]]*\\])*)\\(around:([\\d.]+),(-?[\\d.]+),(-?[\\d.]+)\\)");
    static final Pattern ETIKET = Pattern.compile("\\[\"([^\"]+)\"=\"([^\"]*)\"\\]");

    /** Starts the server once per JVM (Robolectric may load this class in more than one loader). */
    public static synchronized void baslat() throws Exception {
        if (System.getProperty("sunucu.acik") != null) return;
        char[] sifre = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, sifre);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, sifre);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(tls));
        s.createContext("/", Sunucu::cevapla);
        s.start();
        System.setProperty("sunucu.acik", "1");
    }

    static void cevapla(HttpExchange x) {
        try {
            String ad = x.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String yol = x.getRequestURI().getPath();
            if (ad.equals("overpass-api.de") && yol.equals("/api/interpreter") && x.getRequestMethod().equals("POST")) {
                String govde = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String data = "";
                for (String p : govde.split("&"))
                    if (p.startsWith("data=")) data = URLDecoder.decode(p.substring(5), StandardCharsets.UTF_8);
                String cevap = overpass(data);
                if (cevap == null) gonder(x, 400, "text/plain", "runtime error: bad around".getBytes());
                else gonder(x, 200, "application/json", cevap.getBytes(StandardCharsets.UTF_8));
            } else if (ad.equals("api.example") && yol.equals("/huzur/api/icerik")) {
                gonder(x, 200, "application/json", Files.readAllBytes(
                        Path.of(System.getProperty("sunucu.panel", "stubs/panel.json"))));
            } else if (ad.equals("everyayah.com") && yol.matches("/data/[^/]+/[^/]+\\.mp3")) {
                Path f = Path.of(System.getProperty("sunucu.ses", "target/ses"), yol.substring(6));
                if (Files.isRegularFile(f)) gonder(x, 200, "audio/mpeg", Files.readAllBytes(f));
                else gonder(x, 404, "text/plain", "Not Found".getBytes());
            } else gonder(x, 404, "text/plain", "Not Found".getBytes());
        } catch (Exception e) {
            try { gonder(x, 500, "text/plain", String.valueOf(e).getBytes()); } catch (Exception ignored) {}
        } finally { x.close(); }
    }

    /** The elements the query's statements select, as Overpass answers them; null for a bad query. */
    static String overpass(String sorgu) throws Exception {
        JSONArray veri = new JSONObject(Files.readString(Path.of("stubs/camiler.json"))).getJSONArray("elements");
        JSONArray bulunan = new JSONArray();
        Matcher m = SORGU.matcher(sorgu);
        boolean var = false;
        while (m.find()) {
            var = true;
            double r = Double.parseDouble(m.group(3)), a = Double.parseDouble(m.group(4)), o = Double.parseDouble(m.group(5));
            if (Math.abs(a) > 90 || Math.abs(o) > 180) return null;
            for (int i = 0; i < veri.length(); i++) {
                JSONObject e = veri.getJSONObject(i), t = e.getJSONObject("tags");
                JSONObject yer = e.has("center") ? e.getJSONObject("center") : e;
                boolean uyar = e.getString("type").equals(m.group(1));
                for (Matcher k = ETIKET.matcher(m.group(2)); k.find(); )
                    uyar &= k.group(2).equals(t.optString(k.group(1)));
                if (uyar && metre(a, o, yer.getDouble("lat"), yer.getDouble("lon")) <= r) bulunan.put(e);
            }
        }
        return var ? new JSONObject().put("version", 0.6).put("elements", bulunan).toString() : null;
    }

    /** Great-circle distance in metres. */
    static double metre(double a1, double o1, double a2, double o2) {
        double fa = Math.toRadians(a2 - a1), fo = Math.toRadians(o2 - o1);
        double h = Math.pow(Math.sin(fa / 2), 2)
                + Math.cos(Math.toRadians(a1)) * Math.cos(Math.toRadians(a2)) * Math.pow(Math.sin(fo / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    static void gonder(HttpExchange x, int kod, String tip, byte[] b) throws Exception {
        x.getResponseHeaders().set("Content-Type", tip);
        x.sendResponseHeaders(kod, b.length);
        try (OutputStream os = x.getResponseBody()) { os.write(b); }
    }
}
