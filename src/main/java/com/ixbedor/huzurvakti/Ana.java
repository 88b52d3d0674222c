/*
 * Hosts the whole app in one full-screen WebView and serves its pages from the packaged assets by
 * intercepting requests to the appassets host. A Kopru object, registered as HV, lets the page
 * call into this activity's helpers for location, compass, text-to-speech, sound playback, file
 * picking and saving, permissions and window flags. Results of asynchronous work and error toasts
 * go back through js(), which posts a JavaScript snippet to the main thread. Most snippets call
 * optional window functions through window.x&&x(), so a page that lacks one is left alone.
 * Lifecycle callbacks forward foreground, background, back and new-intent events the same way, and
 * pause and resume detach and reattach the compass sensors.
 */
package com.ixbedor.huzurvakti;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Tek ekran: bir WebView. Arayüz uygulama paketindeki www/ klasöründen gelir
 * (assets üzerinden, https://appassets.androidplatform.net/www/ adresiyle) — yani çevrimdışıdır.
 */
public class Ana extends Activity implements SensorEventListener {

    /**
     * Base URL of the packaged UI: onCreate loads www/index.html under it, adding #S when the
     * launching intent carries a sayfa extra S, and the request interceptor strips the leading
     * slash from paths on this host before looking them up.
     */
    static final String KOK = "https://appassets.androidplatform.net/";

    /**
     * Content types keyed by lowercase file extension for asset responses; any extension missing
     * here is served as application/octet-stream.
     */
    static final Map<String, String> MIME = new HashMap<>();
    static {
        MIME.put("html", "text/html"); MIME.put("js", "application/javascript");
        MIME.put("css", "text/css"); MIME.put("json", "application/json");
        MIME.put("ttf", "font/ttf"); MIME.put("png", "image/png");
        MIME.put("svg", "image/svg+xml"); MIME.put("ogg", "audio/ogg");
        MIME.put("txt", "text/plain"); MIME.put("webp", "image/webp");
    }

    /**
     * WebView that shows the whole UI; js() checks it for null before evaluating code.
     */
    WebView w;
    /**
     * ttsHazir turns true only after the engine initialised and Turkish was accepted, and oku()
     * refuses to speak until then.
     */
    TextToSpeech tts;
    boolean ttsHazir;
    /**
     * Current sound player, or null when nothing plays; sesDur() releases it and resets it to
     * null.
     */
    MediaPlayer mp;
    /**
     * Looked up lazily in pusula(); pusulaAcik remembers that the page opened the compass so
     * onResume can reattach sensors after onPause detached them, and sonPusula is the time of the
     * last heading sent, used for throttling.
     */
    SensorManager sm;
    boolean pusulaAcik;
    long sonPusula;

    /**
     * Request codes: the first two are matched in onRequestPermissionsResult, the last two in
     * onActivityResult to tell a picked sound from a picked backup.
     */
    static final int IZIN_KONUM = 1, IZIN_BILDIRIM = 2, SEC_SES = 10, SEC_YEDEK = 11;
    /**
     * Main-thread handler; js() and the location timeout post to it so WebView and listener work
     * run on the UI thread even when started from other threads.
     */
    final Handler h = new Handler(Looper.getMainLooper());

    /**
     * Top and bottom insets in dp for the page; the top starts at 24 so onPageFinished has a value
     * even if the inset listener hasn't run yet.
     */
    int insetUst = 24, insetAlt = 0;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // İçeriğin ekranın tamamını kullanması (kenardan kenara).
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // API 30+ turns off system-window fitting directly; older versions get the same
        // edge-to-edge layout from these flags, which tamEkran(false) restores too.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        FrameLayout root = new FrameLayout(this);
        // Same dark colour as the WebView background, so no light frame shows before the page
        // paints.
        root.setBackgroundColor(0xFF0B3B2E);
        // Geliştirici derlemesinde WebView "chrome://inspect" üzerinden incelenebilir.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        w = new WebView(this);
        w.setBackgroundColor(0xFF0B3B2E);
        root.addView(w, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // Text zoom is pinned at 100 percent so the system font size doesn't rescale the page;
        // file and content access stay off because every page resource is served through the
        // interceptor below.
        s.setTextZoom(100);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        // The bridge is added before loadUrl so the first page load already sees it as HV, which
        // geri() also calls.
        w.addJavascriptInterface(new Kopru(this), "HV");

        w.setWebViewClient(new WebViewClient() {
            // Runs for every request the page makes; returning null lets the WebView fetch the URL
            // itself, which is what happens for any host other than the asset host.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                Uri u = req.getUrl();
                if (!"appassets.androidplatform.net".equals(u.getHost())) return null;
                String yol = u.getPath();
                if (yol == null) yol = "";
                // A path like /www/app.js becomes www/app.js, the relative form that
                // getAssets().open and new File(getFilesDir(), ...) expect.
                yol = yol.replaceFirst("^/", "");
                if (yol.contains("..")) return null; // yol kaçışı denemesi
                if (yol.startsWith("kuranses/")) { // bu sesler uygulamanın iç deposundan verilir
                    try {
                        // A request for kuranses/x.mp3 reads filesDir/kuranses/x.mp3 and is always
                        // labelled audio/mpeg; a missing file or read error falls through to a 404
                        // with reason Yok.
                        File f = new File(getFilesDir(), yol);
                        if (f.exists()) return new WebResourceResponse("audio/mpeg", null, new FileInputStream(f));
                    } catch (Exception ignored) {}
                    return new WebResourceResponse("text/plain", "utf-8", 404, "Yok", null, null);
                }
                try {
                    String ext = yol.substring(yol.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
                    String tip = MIME.get(ext);
                    if (tip == null) tip = "application/octet-stream";
                    // Only text, JavaScript and JSON types get the utf-8 charset, binary types get
                    // null; getAssets().open throws for a missing asset, which the catch turns
                    // into a 404.
                    WebResourceResponse wr = new WebResourceResponse(tip,
                            tip.startsWith("text") || tip.contains("javascript") || tip.contains("json") ? "utf-8" : null,
                            getAssets().open(yol));
                    Map<String, String> basliklar = new HashMap<>();
                    // By HTTP rules no-cache makes the WebView revalidate each asset response
                    // instead of reusing a stored copy.
                    basliklar.put("Cache-Control", "no-cache");
                    wr.setResponseHeaders(basliklar);
                    return wr;
                } catch (Exception e) {
                    return new WebResourceResponse("text/plain", "utf-8", 404, "Yok", null, null);
                }
            }
            @Override public void onPageFinished(WebView v, String url) {
                // Sends the current insets after load, because the inset listener may have run
                // before the page defined hvInset, when the guard made that call do nothing.
                js("window.hvInset&&hvInset(" + insetUst + "," + insetAlt + ")"); // ilk inset değerleri
            }
            // Navigation within the asset host stays in the WebView; any other URL goes to
            // ACTION_VIEW, and if no app handles it the exception is ignored while the WebView
            // still stays put.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                Uri u = req.getUrl();
                if ("appassets.androidplatform.net".equals(u.getHost())) return false; // iç sayfa
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
                return true; // dış bağlantılar dış uygulamada açılır (tarayıcı uygulaması vb.)
            }
        });
        w.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onConsoleMessage(ConsoleMessage m) {
                // Page console output goes to logcat under the HuzurVakti tag with its source and
                // line; returning true marks it as handled.
                android.util.Log.d("HuzurVakti", m.message() + " @" + m.sourceId() + ":" + m.lineNumber());
                return true;
            }
        });

        // Sistem çubukları (durum + gezinme) ve klavye yüksekliğini dp olarak sayfaya bildir.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            // Insets arrive in pixels and are divided by density: a 63 px status bar at density
            // 2.625 gives insetUst 24.
            float dp = getResources().getDisplayMetrics().density;
            int ust, alt;
            if (Build.VERSION.SDK_INT >= 30) {
                int tipler = android.view.WindowInsets.Type.systemBars() | android.view.WindowInsets.Type.displayCutout();
                android.graphics.Insets b = insets.getInsets(tipler);
                android.graphics.Insets k = insets.getInsets(android.view.WindowInsets.Type.ime());
                ust = b.top;
                // The bottom is the larger of the system bars and the on-screen keyboard, so an
                // open keyboard reports its own height to the page.
                alt = Math.max(b.bottom, k.bottom);
            } else {
                // Below API 30 the older system-window insets are read; the keyboard and display
                // cutout aren't queried separately there.
                ust = insets.getSystemWindowInsetTop();
                alt = insets.getSystemWindowInsetBottom();
            }
            insetUst = Math.round(ust / dp);
            insetAlt = Math.round(alt / dp);
            js("window.hvInset&&hvInset(" + insetUst + "," + insetAlt + ")");
            return insets; // tüketme: çocuk görünümün insetleri görebilmesi için
        });
        // Koyu arka planlı uygulamada durum ve gezinme çubuğu simgeleri açık renk olsun.
        if (Build.VERSION.SDK_INT >= 30 && getWindow().getInsetsController() != null) {
            getWindow().getInsetsController().setSystemBarsAppearance(0,
                    android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                            | android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        }
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33+ back events reach geri() through this callback; below that onBackPressed
            // does.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> geri());
        }
        // Intent ile belirli bir sayfa istendiyse onu aç.
        String sayfa = getIntent() == null ? null : getIntent().getStringExtra("sayfa");

        // Çevrimdışı arayüzü yerelden yükle (paketlenmiş www/index.html)
        w.loadUrl(KOK + "www/index.html" + (sayfa != null ? "#" + sayfa : ""));

        // Yerel Türkçe konuşma sistemi (Türkçe ses paketi cihazda kuruluysa sesli okunur)
        tts = new TextToSpeech(this, status -> {
            // This callback runs some time after construction, so ttsHazir stays false until here;
            // a failed init leaves it false and oku() shows the missing-voice toast.
            if (status != TextToSpeech.SUCCESS) return;
            int r = tts.setLanguage(new Locale("tr", "TR"));
            // Results such as LANG_AVAILABLE or LANG_COUNTRY_AVAILABLE count as ready; only
            // missing data and an unsupported language don't.
            ttsHazir = r != TextToSpeech.LANG_MISSING_DATA && r != TextToSpeech.LANG_NOT_SUPPORTED;
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) {}
                // Only the last chunk, whose id starts with son, tells the page reading ended; an
                // error on any chunk tells it as well.
                @Override public void onDone(String id) { if (id.startsWith("son")) js("window.hvOkuBitti&&hvOkuBitti()"); }
                @Override public void onError(String id) { js("window.hvOkuBitti&&hvOkuBitti()"); }
            });
        });

        Zamanlayici.zamanla(this); // açılışta vakit alarmlarını kur/yenile

        PanelIs.kur(this);
    }

    // --- geri tuşu: önce webview içi geri ---
    // API 33+'ta geri olayı OnBackInvokedCallback'e gelir; ikisi de aşağıdaki tek JS köprüsünü
    // çağırır (sayfa geri işlemezse uygulamadan çıkılır).
    void geri() { js("(window.hvGeri&&hvGeri())||HV.cik()"); }
    /**
     * Below API 33 the back key lands here and takes the same path: hvGeri runs if defined, and
     * when it is missing or returns a falsy value the || falls through to HV.cik().
     */
    @Override public void onBackPressed() { geri(); }

    // Uygulama açıkken gelen sayfa isteğini yeniden yüklemeden sayfaya ilet.
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // JSONObject.quote wraps the page name in escaped double quotes, so quotes or backslashes
        // in the extra stay inside one JavaScript string argument.
        String sayfa = intent.getStringExtra("sayfa");
        if (sayfa != null) js("window.hvSayfa&&hvSayfa(" + JSONObject.quote(sayfa) + ")");
    }

    @Override protected void onResume() {
        super.onResume();
        js("window.hvGorunur&&hvGorunur()"); // ön plana dönüldü
        if (pusulaAcik) pusula(true);        // pusula ekrandayken sensörü yeniden bağla
    }

    @Override protected void onPause() {
        super.onPause();
        // Only the listeners are removed; pusulaAcik stays true so onResume's pusula(true)
        // reattaches them.
        if (pusulaAcik && sm != null) sm.unregisterListener(this); // arka planda pili yeme
        js("window.hvGizli&&hvGizli()"); // arka plana geçildi
    }

    @Override protected void onDestroy() {
        // The speech engine is shut down and any player released before the activity is torn down.
        if (tts != null) tts.shutdown();
        sesDur();
        super.onDestroy();
    }

    // ---------- Köprü yardımcıları (Kopru tarafından çağrılır) ----------

    void js(final String kod) {
        // Posting runs the call on the main thread, which evaluateJavascript requires; callers
        // include bridge methods on the WebView's bridge thread and the geocoding thread, snippets
        // run in post order, and a null WebView drops them.
        h.post(() -> {
            if (w != null) w.evaluateJavascript(kod, null);
        });
    }

    @SuppressWarnings("deprecation")
    boolean var(String izin) {
        return checkSelfPermission(izin) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Builds a snapshot such as {"bildirim":true,"alarm":false,"konum":true,"pil":false,"sdk":34}
     * for the page; any exception, for example from a missing system service, yields "{}".
     */
    String izinDurumu() {
        try {
            boolean bildirim;
            // Before API 33 posting notifications needs no runtime permission, so only the
            // app-level switch is read; from 33 on both the permission and the switch must be on.
            if (Build.VERSION.SDK_INT < 33) {
                bildirim = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).areNotificationsEnabled();
            } else {
                bildirim = var(Manifest.permission.POST_NOTIFICATIONS)
                        && ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).areNotificationsEnabled();
            }
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            boolean pil = pm.isIgnoringBatteryOptimizations(getPackageName());
            JSONObject r = new JSONObject()
                    .put("bildirim", bildirim)
                    .put("alarm", Zamanlayici.exactVar(this))
                    .put("konum", var(Manifest.permission.ACCESS_COARSE_LOCATION))
                    .put("pil", pil)
                    .put("sdk", Build.VERSION.SDK_INT);
            return r.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /** Tek tıkla izin iste (izin penceresi) ya da ilgili ayar ekranını aç. */
    void izinIste(String t) {
        try {
            // Location asks for coarse and fine together and answers through
            // onRequestPermissionsResult with IZIN_KONUM; a t matching no branch does nothing.
            if (t.equals("konum")) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION}, IZIN_KONUM);
            } else if (t.equals("bildirim")) {
                // The permission dialog exists only on API 33+ and only while the permission is
                // missing; otherwise the app's notification settings open, since a switched-off
                // setting can't be fixed by a request.
                if (Build.VERSION.SDK_INT >= 33 && !var(Manifest.permission.POST_NOTIFICATIONS)) {
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, IZIN_BILDIRIM);
                } else {
                    startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
                }
            } else if (t.equals("alarm")) {
                // The exact-alarm settings screen exists only from API 31, so on older versions
                // this choice does nothing.
                if (Build.VERSION.SDK_INT >= 31) {
                    startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                            Uri.parse("package:" + getPackageName())));
                }
            } else if (t.equals("pil")) {
                startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } else if (t.equals("ayarlar")) {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())));
            }
        } catch (Exception e) {
            // Reached when a settings intent has no handler on the device.
            js("hvToast('Ayar ekranı açılamadı')");
        }
    }

    @Override
    public void onRequestPermissionsResult(int kod, String[] izinler, int[] sonuc) {
        // Only the first entry is checked, which for location is the coarse permission; the var()
        // fallback still finds coarse granted when the result array comes back empty after an
        // interrupted dialog.
        boolean verildi = sonuc.length > 0 && sonuc[0] == PackageManager.PERMISSION_GRANTED;
        if (kod == IZIN_KONUM) {
            if (verildi || var(Manifest.permission.ACCESS_COARSE_LOCATION)) konumBul();
            else js("window.hvKonum&&hvKonum(null,'izin')");
        }
        if (kod == IZIN_BILDIRIM) {
            Zamanlayici.zamanla(this); // bildirim izni verilince vakit alarmlarını (yeniden) kur
            js("window.hvIzin&&hvIzin()");
        }
    }

    LocationListener dinleyici;
    boolean konumBekliyor;

    // Son bilinen konum 30 dakikadan yeniyse hemen kullanılır; değilse ağ/gps güncellemesi
    // 25 sn beklenir, gelmezse eldeki eski konuma düşülür.
    @SuppressWarnings("MissingPermission")
    void konumBul() {
        // Without permission this asks for it and returns; the grant callback calls konumBul
        // again.
        if (!var(Manifest.permission.ACCESS_COARSE_LOCATION)) { izinIste("konum"); return; }
        final LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location son = null;
        // The newest last-known fix across the three providers wins; a provider that is absent or
        // throws is skipped.
        for (String p : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            try {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (son == null || l.getTime() > son.getTime())) son = l;
            } catch (Exception ignored) {}
        }
        // Yakın tarihli son konum varsa hemen kullan
        if (son != null && System.currentTimeMillis() - son.getTime() < 30 * 60000L) { konumGeldi(son); return; }

        // A wait already pending answers this request too, so no second listener is registered.
        if (konumBekliyor) return;
        // 30 * 60000L is 1,800,000 ms: a fix 10 minutes old was used at once above, while a
        // 2-hour-old one reaches here and is kept as the fallback for the timeout.
        final Location yedek = son;
        // The flag is cleared by whichever of the listener or the timeout handles the wait first,
        // and both check it, so a late fix or late timeout does nothing.
        konumBekliyor = true;
        // One listener object serves both providers, so removeUpdates(this) on the first fix stops
        // network and GPS updates together.
        dinleyici = new LocationListener() {
            @Override public void onLocationChanged(Location l) {
                if (!konumBekliyor) return;
                konumBekliyor = false;
                try { lm.removeUpdates(this); } catch (Exception ignored) {}
                konumGeldi(l);
            }
            @Override public void onProviderEnabled(String p) {}
            @Override public void onProviderDisabled(String p) {}
            @Override public void onStatusChanged(String p, int s, Bundle e) {}
        };
        boolean basladi = false;
        for (String p : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            try {
                // minTime and minDistance 0 ask for a fix as soon as possible; delivery is on the
                // main looper, the same thread as the timeout, so the flag checks don't
                // interleave.
                if (lm.isProviderEnabled(p)) { lm.requestLocationUpdates(p, 0, 0, dinleyici, Looper.getMainLooper()); basladi = true; }
            } catch (Exception ignored) {}
        }
        // With no enabled provider and no older fix there is nothing to wait for, so the page gets
        // 'kapali' at once; with an older fix the wait still runs and delivers it after 25 s.
        if (!basladi && yedek == null) {
            konumBekliyor = false;
            js("window.hvKonum&&hvKonum(null,'kapali')");
            return;
        }
        // After 25,000 ms without a fix the updates are removed and the older fix is used, or
        // 'zaman' is reported when there is none.
        h.postDelayed(() -> {
            if (konumBekliyor) {
                konumBekliyor = false;
                try { lm.removeUpdates(dinleyici); } catch (Exception ignored) {}
                if (yedek != null) konumGeldi(yedek); else js("window.hvKonum&&hvKonum(null,'zaman')");
            }
        }, 25000);
    }

    void konumGeldi(final Location l) {
        // Geocoder lookups block on I/O, so the work runs on a new thread and the result goes back
        // through js().
        new Thread(() -> {
            JSONObject o = new JSONObject();
            try {
                // Coordinates and the device time zone id go in first, so they still reach the
                // page when geocoding throws and the catch keeps what was already added.
                o.put("a", l.getLatitude()).put("o", l.getLongitude())
                        .put("tz", java.util.TimeZone.getDefault().getID());
                // Konum adını çözümle (il/ilçe/ülke). Çözümlenemezse konum yine de (enlem/boylam) kullanılır.
                if (Geocoder.isPresent()) {
                    List<Address> adr = new Geocoder(Ana.this, new Locale("tr", "TR"))
                            .getFromLocation(l.getLatitude(), l.getLongitude(), 1);
                    if (adr != null && !adr.isEmpty()) {
                        Address a = adr.get(0);
                        // Null address parts become empty strings, so once an address is found the
                        // page always gets all five keys.
                        o.put("ilce", a.getSubAdminArea() == null ? "" : a.getSubAdminArea())
                                .put("il", a.getAdminArea() == null ? "" : a.getAdminArea())
                                .put("ulke", a.getCountryName() == null ? "" : a.getCountryName())
                                .put("ulkeKod", a.getCountryCode() == null ? "" : a.getCountryCode())
                                .put("semt", a.getLocality() == null ? "" : a.getLocality());
                    }
                }
            } catch (Exception ignored) {}
            // o.toString() is a JSON object literal and therefore a valid JavaScript argument,
            // e.g. hvKonum({"a":..,"o":..,"tz":".."}).
            js("window.hvKonum&&hvKonum(" + o.toString() + ")");
        }).start();
    }

    @SuppressWarnings("deprecation")
    boolean pusulaVar() {
        // Uses its own lookup so the page can ask before the compass was ever opened; true when a
        // rotation vector or magnetic sensor exists.
        SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        return sm != null && (sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null
                || sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null);
    }

    // En iyi yöntem dönme vektörü (eğimi telafi eder); yoksa ivme+manyetik birleşimine düşer.
    final float[] rot = new float[9], ori = new float[3], ivme = new float[3], manyetik = new float[3];
    /**
     * Set once the first accelerometer or magnetic reading has been copied; the fallback computes
     * a matrix only when both are set.
     */
    boolean ivmeVar, manVar;
    /**
     * Last accuracy reported by onAccuracyChanged, sent with every heading.
     */
    int dogruluk = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;

    @SuppressWarnings("deprecation")
    void pusula(boolean ac) {
        // The manager is cached in sm, which onSensorChanged and onPause also use.
        if (sm == null) sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sm == null) return;
        // Dropping all earlier registrations first means repeated calls never stack listeners, and
        // pusula(false) just stops.
        sm.unregisterListener(this);
        pusulaAcik = ac;
        if (!ac) return;
        Sensor rv = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rv != null) {
            sm.registerListener(this, rv, SensorManager.SENSOR_DELAY_GAME);
        } else {
            Sensor ivSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor mg = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            // Without a rotation vector both accelerometer and magnetic sensors are needed;
            // lacking either, the page gets hvPusula(null,-1).
            if (ivSensor == null || mg == null) { js("window.hvPusula&&hvPusula(null,-1)"); return; }
            sm.registerListener(this, ivSensor, SensorManager.SENSOR_DELAY_GAME);
            sm.registerListener(this, mg, SensorManager.SENSOR_DELAY_GAME);
        }
        // Doğruluk için manyetik alanı dönme vektörüyle birlikte de dinle.
        Sensor mgDog = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Alongside a rotation vector the magnetic sensor runs at the slower UI rate only for its
        // accuracy reports; onSensorChanged returns early for its events.
        if (mgDog != null && rv != null) sm.registerListener(this, mgDog, SensorManager.SENSOR_DELAY_UI);
    }

    @Override public void onSensorChanged(SensorEvent e) {
        int tip = e.sensor.getType();
        if (tip == Sensor.TYPE_MAGNETIC_FIELD) {
            // Magnetic readings are stored for the fallback matrix; with a rotation vector present
            // they never drive the heading.
            System.arraycopy(e.values, 0, manyetik, 0, 3);
            manVar = true;
            if (sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null) return; // yönü o yapacak
        } else if (tip == Sensor.TYPE_ACCELEROMETER) { System.arraycopy(e.values, 0, ivme, 0, 3); ivmeVar = true; }

        long simdi = System.currentTimeMillis();
        // Readings were stored above before this check, so a dropped event still feeds the next
        // fallback computation.
        if (simdi - sonPusula < 45) return; // ~22 Hz yeterince akıcı
        boolean hesaplandi = false;
        if (tip == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(rot, e.values);
            hesaplandi = true;
        } else if (ivmeVar && manVar && SensorManager.getRotationMatrix(rot, null, ivme, manyetik)) {
            hesaplandi = true;
        }
        if (!hesaplandi) return;
        SensorManager.getOrientation(rot, ori);
        sonPusula = simdi;
        // ori[0] is the azimuth in radians from -π to π: -1.5708 becomes -90°, plus 360 gives 270,
        // and the modulo folds a value such as 405 back to 45.
        double yon = (Math.toDegrees(ori[0]) + 360) % 360;
        // Locale.US keeps a dot as the decimal separator, so 270.0 isn't written as 270,0, which
        // would split into two JavaScript arguments.
        js("window.hvPusula&&hvPusula(" + String.format(Locale.US, "%.1f", yon) + "," + dogruluk + ")");
    }

    /**
     * Only magnetic and rotation vector accuracy is kept; it starts at SensorManager's high
     * accuracy level until a report arrives.
     */
    @Override public void onAccuracyChanged(Sensor s, int a) { if (s.getType() == Sensor.TYPE_MAGNETIC_FIELD || s.getType() == Sensor.TYPE_ROTATION_VECTOR) dogruluk = a; }

    // ---------- Sesler ----------

    void oku(String metin, float hiz) {
        // Without a ready engine the toast shows and hvOkuBitti is still called, so the page is
        // told reading ended.
        if (tts == null || !ttsHazir) { js("hvToast('Telefonda Türkçe metin okuma sesi yok (Ayarlar > Metin okuma)');window.hvOkuBitti&&hvOkuBitti()"); return; }
        tts.stop();
        // stop() above clears earlier queued speech before the new QUEUE_ADD chunks; a rate of 0
        // or below falls back to normal speed 1.
        tts.setSpeechRate(hiz <= 0 ? 1f : hiz);
        final int PAR = 3500; // uzun metin 3500 karakterlik parçalar halinde sıraya eklenir; sonuncusu "son" kimliğini alır
        int off = 0, p = 0;
        // An 8000-character text is queued as characters 0–3499 with id p0, 3500–6999 as p1 and
        // 7000–7999 as son2; exactly 3500 characters gives one chunk son0, and empty text queues
        // nothing.
        while (off < metin.length()) {
            String part = metin.substring(off, Math.min(metin.length(), off + PAR));
            boolean son = off + PAR >= metin.length();
            tts.speak(part, TextToSpeech.QUEUE_ADD, null, (son ? "son" : "p") + p++);
            off += PAR;
        }
    }

    void okuDur() { if (tts != null) tts.stop(); }

    // Ezan sesini (raw kaynağı) ya da seçilmiş özel sesi çal.
    void sesCal(String id) {
        sesDur();
        try {
            if (id.startsWith("ezan_")) {
                // getIdentifier looks up a raw resource by that name; 0 means there is none and
                // the call returns silently with mp left null.
                int r = getResources().getIdentifier(id, "raw", getPackageName());
                if (r == 0) return;
                // MediaPlayer.create returns an already prepared player or null; a null fails on
                // the next call and ends in the toast.
                mp = MediaPlayer.create(this, r);
            } else if (id.equals("ozel")) {
                // The custom sound is whichever file sits in files/ses; prepare() is synchronous,
                // so an unplayable file throws into the catch.
                File f = ozelSes();
                if (f == null) return;
                mp = new MediaPlayer();
                mp.setDataSource(f.getAbsolutePath());
                mp.prepare();
            } else return;
            mp.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build());
            // When playback ends on its own the page is told through hvSesBitti.
            mp.setOnCompletionListener(player -> js("window.hvSesBitti&&hvSesBitti()"));
            mp.start();
        } catch (Exception e) { js("hvToast('Ses çalınamadı')"); }
    }

    void sesDur() {
        if (mp != null) {
            // Errors from stop or release are ignored so mp is still cleared and the next sesCal
            // starts fresh.
            try { mp.stop(); mp.release(); } catch (Exception ignored) {}
            mp = null;
        }
    }

    File ozelSes() {
        File dir = new File(getFilesDir(), "ses");
        File[] dosyalar = dir.listFiles();
        // listFiles returns null when the folder doesn't exist yet; onActivityResult keeps one
        // file there, so the first entry is the current custom sound.
        return (dosyalar != null && dosyalar.length > 0) ? dosyalar[0] : null;
    }

    // ---------- Dosya seçme / kaydetme ----------

    void sesSec() {
        // The picked file arrives in onActivityResult under SEC_SES.
        try {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*"), SEC_SES);
        } catch (Exception e) { js("hvToast('Dosya seçici açılamadı')"); }
    }

    void yedekAc() {
        try {
            // The picked backup arrives in onActivityResult under SEC_YEDEK.
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json"), SEC_YEDEK);
        } catch (Exception e) { js("hvToast('Dosya seçici açılamadı')"); }
    }

    @Override protected void onActivityResult(int kod, int sonuc, Intent veri) {
        super.onActivityResult(kod, sonuc, veri);
        // A cancelled picker or a result without a URI is ignored.
        if (sonuc != RESULT_OK || veri == null || veri.getData() == null) return;
        try (java.io.InputStream gelen = getContentResolver().openInputStream(veri.getData())) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] parca = new byte[16384];
            long toplam = 0;
            int n;
            // Reads 16 KB at a time into memory; once the total passes 12 × 1024 × 1024 =
            // 12,582,912 bytes the thrown exception aborts and the 12 MB toast appears.
            while ((n = gelen.read(parca)) > 0) {
                bos.write(parca, 0, n);
                toplam += n;
                if (toplam > 12 * 1024 * 1024) throw new Exception("büyük");
            }

            if (kod == SEC_YEDEK) {
                // The backup is decoded as UTF-8 and passed as one quoted JavaScript string, so
                // the page receives it unparsed.
                js("window.hvYedekGeldi&&hvYedekGeldi(" + JSONObject.quote(bos.toString("UTF-8")) + ")");
                return;
            }

            // Seçilen ses dosyasını uygulamanın kendi deposuna kopyala; uzantı MIME türünden seçilir.
            String mim = getContentResolver().getType(veri.getData());
            if (mim == null) mim = "audio/ogg";
            // audio/mpeg gives mp3, audio/mp4 or audio/aac gives m4a, and anything else, including
            // a missing type, gives ogg.
            String uzanti = mim.contains("mpeg") ? "mp3" : (mim.contains("mp4") || mim.contains("aac")) ? "m4a" : "ogg";
            File klasor = new File(getFilesDir(), "ses");
            klasor.mkdirs();
            File[] eskiler = klasor.listFiles();
            if (eskiler != null) {
                for (File ek : eskiler) ek.delete(); // sadece bir tane özel ses tut
            }
            // The current time makes a new name on each pick, like ozel<millis>.mp3, so the
            // content URI and the version saved below change every time.
            String surum = String.valueOf(System.currentTimeMillis());
            File hedef = new File(klasor, "ozel" + surum + "." + uzanti);
            try (FileOutputStream fos = new FileOutputStream(hedef)) { bos.writeTo(fos); }
            // Dosyanın content:// adresini sistem arayüzüne okuma izniyle ver.
            Uri uri = Uri.parse("content://" + Paylas.yetki(this) + "/ses/" + hedef.getName());
            grantUriPermission("com.android.systemui", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Eski özel sesin bildirim kanalını sil (Oreo ve üstü).
            String eskiSurum = Ayar.oku(this, "ozelSesSurum");
            // A notification channel's sound can't be changed after creation, so the channel named
            // after the previous version is deleted; an empty saved version means there is nothing
            // to delete.
            if (Build.VERSION.SDK_INT >= 26 && eskiSurum.length() > 0)
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).deleteNotificationChannel("ozel_" + eskiSurum);
            Ayar.yaz(this, "ozelSesUri", uri.toString());
            Ayar.yaz(this, "ozelSesSurum", surum);
            Zamanlayici.zamanla(this); // yeni sesle alarmları yeniden kur
            js("window.hvSesSecildi&&hvSesSecildi()");
        } catch (Exception e) {
            // Size-limit, read and write failures all end in this toast.
            js("hvToast('Dosya alınamadı (en fazla 12 MB ses)')");
        }
    }

    void resimKaydet(String veri) {
        try {
            // Only the text after the first comma is decoded, so a data URL like
            // data:image/png;base64,... loses its header; with no comma indexOf gives -1 and the
            // whole string is decoded.
            byte[] bytes = Base64.decode(veri.substring(veri.indexOf(',') + 1), Base64.DEFAULT);
            if (Build.VERSION.SDK_INT >= 29) {
                // API 29+ writes through MediaStore into Pictures/Huzur Vakti without a storage
                // permission; the millisecond timestamp in the name keeps saves from colliding.
                ContentValues v = new ContentValues();
                v.put(MediaStore.Images.Media.DISPLAY_NAME, "huzur-vakti-" + System.currentTimeMillis() + ".png");
                v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                v.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Huzur Vakti");
                Uri u = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
                try (OutputStream out = getContentResolver().openOutputStream(u)) { out.write(bytes); }
                js("hvToast('Galeriye kaydedildi (Resimler/Huzur Vakti)')");
            } else {
                // Older versions hand the same data to the bridge's paylasResim with an empty
                // second argument.
                new Kopru(this).paylasResim(veri, ""); // eski sürümlerde paylaşım ekranıyla
            }
        } catch (Exception e) { js("hvToast('Kaydedilemedi')"); }
    }

    void yedekKaydet(String json) {
        try {
            // The yyyyMMdd-HHmm pattern puts the local date and time to the minute into the name;
            // Locale.US keeps the digits ASCII.
            String ad = "huzur-vakti-yedek-" + new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(new Date()) + ".json";
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues v = new ContentValues();
                v.put(MediaStore.Downloads.DISPLAY_NAME, ad);
                v.put(MediaStore.Downloads.MIME_TYPE, "application/json");
                // On API 29+ the file goes to Download through MediaStore, and the toast names it.
                v.put(MediaStore.Downloads.RELATIVE_PATH, "Download");
                Uri u = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                try (OutputStream out = getContentResolver().openOutputStream(u)) { out.write(json.getBytes("UTF-8")); }
                js("hvToast('Yedek İndirilenler klasörüne kaydedildi: " + ad + "')");
            } else {
                // Older versions write to cache/paylas and offer the file in a chooser through a
                // content URI with Paylas.yetki's authority and the paylas segment, and the
                // read-grant flag lets the receiving app open it.
                File dir = new File(getCacheDir(), "paylas");
                dir.mkdirs();
                File f = new File(dir, ad);
                try (FileOutputStream fos = new FileOutputStream(f)) { fos.write(json.getBytes("UTF-8")); }
                Uri u = Uri.parse("content://" + Paylas.yetki(this) + "/paylas/" + ad);
                startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("application/json")
                        .putExtra(Intent.EXTRA_STREAM, u).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Yedeği kaydet"));
            }
        } catch (Exception e) { js("hvToast('Yedek kaydedilemedi')"); }
    }

    void ekranAcik(boolean ac) {
        // The flag keeps the screen on only while this window is visible; clearing it restores the
        // normal timeout.
        if (ac) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @SuppressWarnings("deprecation")
    void tamEkran(boolean ac) {
        if (Build.VERSION.SDK_INT >= 30 && getWindow().getInsetsController() != null) {
            if (ac) {
                // Bars hide, and a swipe shows them briefly without leaving full screen.
                getWindow().getInsetsController().hide(android.view.WindowInsets.Type.systemBars());
                getWindow().getInsetsController().setSystemBarsBehavior(
                        android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            } else getWindow().getInsetsController().show(android.view.WindowInsets.Type.systemBars());
        } else {
            // Below API 30 immersive sticky mode does the same; turning it off restores the three
            // layout flags from onCreate so content stays edge to edge.
            getWindow().getDecorView().setSystemUiVisibility(ac
                    ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    : View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }
}
