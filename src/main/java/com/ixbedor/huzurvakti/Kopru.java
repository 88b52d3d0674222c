/*
 * Exposes native features to the page in the WebView: time tables, qibla data, settings,
 * permissions, text and image sharing, sound, screen control and recitation downloads. Methods
 * that return data answer synchronously with JSON or plain strings and fall back to values such as
 * "[]", "{}" or "0" on errors. Calls that touch the activity's UI are posted with runOnUiThread.
 * Network work runs on new threads and reports back by calling global JS functions through ana.js,
 * each guarded so nothing happens if the page has not defined that function.
 */
package com.ixbedor.huzurvakti;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** JS ↔ yerel köprüsü. @JavascriptInterface metotları WebView'in arka plan
 *  iş parçacığından çağrılır; UI dokunan işler runOnUiThread. */
public class Kopru {
    /**
     * The owning activity serves as the Context for settings and system services and as the target
     * of posted UI work.
     */
    final Ana ana;
    Kopru(Ana a) { ana = a; }

    // ---- veri ----

    /** n günlük vakit satırlarını döndürür (JSON dizi dizisi) */
    @JavascriptInterface
    public String vakitler(String istek) {
        try {
            // Every request key is optional: a missing a, o, tz, yontem or hanefi falls back to
            // stored settings, while offsets always come from stored settings. Any failure,
            // including a request that is not JSON, returns "[]".
            JSONObject p = new JSONObject(istek);
            double[] k = Ayar.konum(ana);
            double a = p.optDouble("a", k[0]), o = p.optDouble("o", k[1]);
            String tz = p.optString("tz", Ayar.tz(ana));
            Vakit.Yontem y = p.has("yontem") ? Vakit.yontem(p.optString("yontem"))
                                             : Ayar.yontem(ana);
            boolean h = p.has("hanefi") ? p.optBoolean("hanefi") : Ayar.hanefi(ana);
            int[] duz = Ayar.duzelt(ana);
            Calendar g = Calendar.getInstance();
            // The month from JS is 1-based and becomes Calendar's 0-based month, so ay 3 is March.
            // Without "yil" the first row is today.
            if (p.has("yil")) g.set(p.getInt("yil"), p.getInt("ay") - 1, p.getInt("gun"));
            // At most 400 days are produced, and n of 0 or less gives an empty array.
            int n = Math.min(400, p.optInt("n", 1));
            JSONArray out = new JSONArray();
            for (int i = 0; i < n; i++) {
                int[] v = Vakit.gun(g, a, o, tz, y, h, duz);
                JSONArray row = new JSONArray();
                for (int x : v) row.put(x);
                out.put(row);
                // Adding to the same Calendar rolls over month and year ends, so rows are
                // consecutive days.
                g.add(Calendar.DAY_OF_MONTH, 1);
            }
            return out.toString();
        } catch (Exception e) { return "[]"; }
    }

    @JavascriptInterface
    public String yontemler() {
        JSONArray a = new JSONArray();
        try {
            // Each method in Vakit.YONTEMLER becomes {kod, ad}; a kod can be sent back to vakitler
            // as "yontem".
            for (Vakit.Yontem y : Vakit.YONTEMLER)
                a.put(new JSONObject().put("kod", y.kod).put("ad", y.ad));
        } catch (Exception ignored) {}
        return a.toString();
    }

    /** Kıble açısı ve Kâbe'ye uzaklık: {aci, km} */
    @JavascriptInterface
    public String kible(double enlem, double boylam) {
        try {
            return new JSONObject().put("aci", Vakit.kible(enlem, boylam))
                    .put("km", Vakit.kabeUzaklik(enlem, boylam)).toString();
        } catch (Exception e) { return "{}"; }
    }

    // ---- bildirim/alarm ----

    /** Test bildirimi göster (indeks 0..5) */
    @JavascriptInterface
    public void bildirimDene(int id) {
        // The index is clamped to 0..5, so 9 becomes 5 and -2 becomes 0.
        Zamanlayici.bildir(ana, "vakit", Math.max(0, Math.min(5, id)), System.currentTimeMillis());
    }

    // ---- uygulama/ayar ----

    /** Inset değerleri: [üst,alt] */
    @JavascriptInterface
    public String insetler() {
        // A JSON array literal built by concatenation from the activity's stored insets.
        return "[" + ana.insetUst + "," + ana.insetAlt + "]";
    }

    @JavascriptInterface
    public String ayarOku(String ad) { return Ayar.oku(ana, ad); }

    @JavascriptInterface
    public void ayarYaz(String ad, String deger) { Ayar.yaz(ana, ad, deger); }

    @JavascriptInterface
    public void zamanla() {
        // Alarms are rescheduled before widgets are refreshed, the same order the alarm receiver
        // uses after each event.
        Zamanlayici.zamanla(ana);
        Widget.guncelleHepsi(ana);
    }

    // ---- izinler ----

    @JavascriptInterface
    public String izinler() { return ana.izinDurumu(); }

    @JavascriptInterface
    public void izinIste(final String hangi) {
        // Bridge calls arrive on a WebView background thread, so the request is posted to the UI
        // thread; the parameter is final so the anonymous Runnable can capture it.
        ana.runOnUiThread(new Runnable() { public void run() { ana.izinIste(hangi); } });
    }

    @JavascriptInterface
    public void konumBul() {
        ana.runOnUiThread(new Runnable() { public void run() { ana.konumBul(); } });
    }

    @JavascriptInterface
    public void pusula(final boolean ac) {
        ana.runOnUiThread(new Runnable() { public void run() { ana.pusula(ac); } });
    }

    @JavascriptInterface
    public void titret(int ms) {
        // Null when no vibrator service exists, and the call then does nothing.
        Vibrator v = (Vibrator) ana.getSystemService(Context.VIBRATOR_SERVICE);
        if (v == null) return;
        // API 26 and later take a VibrationEffect, whose one-shot length must be positive, hence
        // the floor of 10 ms.
        if (Build.VERSION.SDK_INT >= 26)
            v.vibrate(VibrationEffect.createOneShot(Math.max(10, ms), VibrationEffect.DEFAULT_AMPLITUDE));
        else
            v.vibrate(ms); // SDK<26: eski tek atımlı API
    }

    // ---- ses (TTS sesli okuma + ses önizleme) ----

    @JavascriptInterface
    public void oku(String metin, float hiz) { ana.oku(metin, hiz); }

    @JavascriptInterface
    public void okuDur() { ana.okuDur(); }

    /** Ses önizlemesi (ana iş parçacığında) */
    @JavascriptInterface
    public void sesCal(final String ad) {
        ana.runOnUiThread(new Runnable() { public void run() { ana.sesCal(ad); } });
    }

    @JavascriptInterface
    public void sesDur() {
        ana.runOnUiThread(new Runnable() { public void run() { ana.sesDur(); } });
    }

    /** Ses seçimini ana iş parçacığında başlatır */
    @JavascriptInterface
    public void sesSec() {
        ana.runOnUiThread(new Runnable() { public void run() { ana.sesSec(); } });
    }

    // ---- paylaşım ----

    @JavascriptInterface
    public void paylasMetin(String metin) {
        Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, metin);
        ana.startActivity(Intent.createChooser(i, "Paylaş").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** data:image/png;base64,... → önbellekteki paylas klasörü → content:// URI ile sistem paylaşım penceresi */
    @JavascriptInterface
    public void paylasResim(String dataUrl, String metin) {
        try {
            // Everything after the first comma is decoded as base64; with no comma, indexOf gives
            // -1 and the whole string is decoded.
            int virgul = dataUrl.indexOf(',');
            byte[] png = Base64.decode(dataUrl.substring(virgul + 1),
                    Base64.DEFAULT);
            File dir = new File(ana.getCacheDir(), "paylas");
            dir.mkdirs();
            // Earlier share images are deleted first, so the folder holds only the latest one.
            for (File eski : dir.listFiles()) eski.delete();
            // The timestamp gives each share its own file name and URI.
            File f = new File(dir, "huzur-vakti-" + System.currentTimeMillis() + ".png");
            try (FileOutputStream fos = new FileOutputStream(f)) { fos.write(png); }
            // The content URI combines the authority from Paylas.yetki with the paylas segment and
            // the file name.
            Uri uri = Uri.parse(
                    "content://" + Paylas.yetki(ana) + "/paylas/" + f.getName());
            // Read permission is granted on the send intent and again on the chooser so that the
            // chosen app can open the content URI.
            Intent i = new Intent(Intent.ACTION_SEND).setType("image/png")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (metin != null && metin.length() > 0) i.putExtra(Intent.EXTRA_TEXT, metin);
            ana.startActivity(Intent.createChooser(i, "Paylaş")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception e) {
            // Any failure, including bad base64, shows a toast in the page instead of throwing
            // back to JS.
            ana.js("hvToast('Paylaşılamadı')");
        }
    }

    @JavascriptInterface
    public void resimKaydet(String dataUrl) {
        ana.resimKaydet(dataUrl);
    }

    // ---- bağlantılar / puanla ----

    @JavascriptInterface
    public void ac(String url) {
        try {
            ana.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) { ana.js("hvToast('Açılamadı')"); }
    }

    @JavascriptInterface
    public void degerlendir() {
        String paket = ana.getPackageName();
        try {
            // The store's market scheme is tried first; if no activity handles it, the web address
            // goes through ac, which toasts if that fails too.
            ana.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + paket))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            ac("https://play.google.com/store/apps/details?id=" + paket);
        }
    }

    // ---- uygulama ----

    @JavascriptInterface
    public String surum() {
        try {
            PackageInfo pi = ana.getPackageManager().getPackageInfo(ana.getPackageName(), 0);
            // Version, SDK level, package, compass availability and TTS readiness come back in one
            // object, or "{}" if the package lookup fails.
            return new JSONObject()
                    .put("ad", pi.versionName)
                    .put("kod", pi.versionCode)
                    .put("sdk", Build.VERSION.SDK_INT)
                    .put("paket", ana.getPackageName())
                    .put("pusula", ana.pusulaVar())
                    .put("tts", ana.ttsHazir)
                    .toString();
        } catch (Exception e) { return "{}"; }
    }

    /** Kayıtlı panel JSON'u (yoksa "") */
    @JavascriptInterface
    public String panel() {
        return Ayar.oku(ana, "panel");
    }

    /** Paneli yeniden çeker → window.hvPanel(json|null) */
    @JavascriptInterface
    public void panelCek() {
        // PanelIs.cek runs on a new thread. A null result reaches JS as null, and any other text
        // is quoted as a string literal.
        new Thread(new Runnable() { public void run() {
            String taze = PanelIs.cek(ana);
            ana.js("window.hvPanel && hvPanel(" + (taze == null ? "null" : JSONObject.quote(taze)) + ")");
        } }).start();
    }

    /** Yakın camiler → ham Overpass JSON → window.hvCamiler(json) */
    @JavascriptInterface
    public void camiler(final double enlem, final double boylam, final int metre) {
        new Thread(new Runnable() { public void run() {
            // Camiler.ara returns "" on failure, so hvCamiler gets an empty string rather than
            // null.
            String ham = Camiler.ara(enlem, boylam, metre);
            ana.js("window.hvCamiler && hvCamiler(" + JSONObject.quote(ham) + ")");
        } }).start();
    }

    /** Kari adı dosya yoluna ve URL'ye girdiği için yol geçişini (../)
     *  engelleyen kısıtlı karakter kümesi. */
    static boolean kariGecerli(String kari) {
        // Only letters, digits, underscore and hyphen, 3 to 60 characters long, so no slash or dot
        // reaches the path; null is rejected.
        return kari != null && kari.matches("[A-Za-z0-9_-]{3,60}");
    }

    /** Bir surenin kaç ayetinin yüklü olduğu (önbellek sayımı) */
    @JavascriptInterface
    public String sesDurum(String kari, int sure) {
        // Counts files whose names start with the zero-padded sura number and end in .mp3;
        // leftover .tmp files do not count. Example: sura 2 matches 002005.mp3.
        if (!kariGecerli(kari)) return "0";
        File dir = new File(ana.getFilesDir(), "kuranses/" + kari);
        int adet = 0;
        File[] liste = dir.listFiles();
        String pre = String.format(Locale.US, "%03d", sure);
        if (liste != null) for (File f : liste)
            if (f.getName().startsWith(pre) && f.getName().endsWith(".mp3")) adet++;
        return String.valueOf(adet);
    }

    /** Tek ayet yüklü mü */
    @JavascriptInterface
    public String sesVarMi(String kari, int sure, int ayet) {
        if (!kariGecerli(kari)) return "0";
        File f = new File(ana.getFilesDir(),
                "kuranses/" + kari + "/" + String.format(Locale.US, "%03d%03d.mp3", sure, ayet));
        // A file of 500 bytes or less counts as absent, the same threshold at which the downloader
        // fetches again.
        return (f.exists() && f.length() > 500) ? "1" : "0";
    }

    /** Bir sureyi arka planda indirir. Her 3 ayette ve sonda
     *  hvIndirme(sure, bitenler, toplam) ilerleme çağrısı; bir ayet
     *  indirilemezse hvIndirme(sure, bitenler, toplam, 1) çağrılır ve indirme biter. */
    @JavascriptInterface
    public void sesIndir(final String kari, final int sure, final int toplam) {
        // Bad reciter names and a sura or ayah count outside 1..114 or 1..286 are rejected before
        // any thread starts.
        if (!kariGecerli(kari) || sure < 1 || sure > 114 || toplam < 1 || toplam > 286) return;
        new Thread(new Runnable() { public void run() {
            File dir = new File(ana.getFilesDir(), "kuranses/" + kari);
            dir.mkdirs();
            int bitenler = 0;
            // a == 0: besmele olarak 001001.mp3 indirilir
            for (int a = 0; a <= toplam; a++) {
                int s = (a == 0) ? 1 : sure, ay = (a == 0) ? 1 : a;
                String ad = String.format(Locale.US, "%03d%03d.mp3", s, ay);
                File hedef = new File(dir, ad);
                // Files already present and above 500 bytes are skipped, so a repeated call
                // resumes where an earlier one stopped.
                if (!hedef.exists() || hedef.length() <= 500) {
                    HttpURLConnection conn = null;
                    try {
                        conn = (HttpURLConnection) new URL("https://everyayah.com/data/" + kari + "/" + ad)
                                .openConnection();
                        conn.setConnectTimeout(12000);
                        conn.setReadTimeout(30000);
                        conn.setRequestProperty("User-Agent", "HuzurVakti/1");
                        if (conn.getResponseCode() != 200) throw new Exception("http " + conn.getResponseCode());
                        // Downloading to .tmp and then renaming means an interrupted transfer
                        // never leaves a partial file under the final name.
                        File tmp = new File(dir, ad + ".tmp");
                        try (InputStream is = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(tmp)) {
                            byte[] buf = new byte[16384]; int n;
                            while ((n = is.read(buf)) > 0) fos.write(buf, 0, n);
                        }
                        if (!tmp.renameTo(hedef)) throw new Exception("ad");
                    } catch (Exception e) {
                        // Hata: JS'ye bildir ve indirmeyi bırak
                        ana.js("window.hvIndirme&&hvIndirme(" + sure + "," + bitenler + "," + toplam + ",1)");
                        return;
                    } finally { if (conn != null) conn.disconnect(); }
                }
                // Index 0 is not counted, so bitenler reaches toplam when every ayah is present.
                if (a > 0) bitenler++;
                // Progress goes out at index 0, at every third index and at the last one; with
                // toplam 7 that is a = 0, 3, 6, 7.
                if (a % 3 == 0 || a == toplam)
                    ana.js("window.hvIndirme&&hvIndirme(" + sure + "," + bitenler + "," + toplam + ")");
            }
        } }).start();
    }

    // ---- ekran ----

    @JavascriptInterface
    public void ekranAcik(final boolean acik) {
        ana.runOnUiThread(new Runnable() {
            public void run() { ana.ekranAcik(acik); }
        });
    }

    @JavascriptInterface
    public void tamEkran(final boolean acik) {
        ana.runOnUiThread(new Runnable() {
            public void run() { ana.tamEkran(acik); }
        });
    }

    @JavascriptInterface
    public void cik() {
        ana.runOnUiThread(new Runnable() {
            // moveTaskToBack sends the app to the background instead of finishing the activity.
            public void run() { ana.moveTaskToBack(true); }
        });
    }

    @JavascriptInterface
    public void widgetGuncelle() {
        Widget.guncelleHepsi(ana);
    }

    @JavascriptInterface
    public void verileriSil() {
        // All stored settings are cleared, then alarms and widgets are rebuilt from the defaults
        // the getters now return.
        Ayar.p(ana).edit().clear().apply();
        Zamanlayici.zamanla(ana);
        Widget.guncelleHepsi(ana);
    }

    /** JS'nin verdiği yedeği kaydeder */
    @JavascriptInterface
    public void yedekKaydet(String json) {
        ana.yedekKaydet(json);
    }

    /** Yedek açmayı ana iş parçacığında başlatır */
    @JavascriptInterface
    public void yedekAc() {
        ana.runOnUiThread(new Runnable() { public void run() { ana.yedekAc(); } });
    }
}
