package com.ixbedor.huzurvakti;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Test helper: starts Ana as the launcher does and keeps every JS the app evaluates. */
final class Uygulama {
    final ActivityController<Ana> kontrol;
    final Ana ana;
    final Kopru hv;
    final List<String> js = new ArrayList<>();

    static Intent baslatici() {
        android.content.Context c = RuntimeEnvironment.getApplication();
        return c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
    }

    Uygulama() { this(baslatici()); }

    Uygulama(Intent niyet) {
        kontrol = Robolectric.buildActivity(Ana.class, niyet).setup();
        ana = kontrol.get();
        hv = (Kopru) web().getJavascriptInterface("HV");
        pompala();
    }

    ShadowWebView web() { return shadowOf(ana.w); }

    /** Runs the main looper's due tasks one at a time and keeps the JS each one evaluates. */
    void pompala() {
        ShadowLooper l = shadowOf(Looper.getMainLooper());
        do {
            String son = web().getLastEvaluatedJavascript();
            if (son != null) { js.add(son); ana.w.evaluateJavascript(null, null); }
            if (l.isIdle()) return;
            l.runOneTask();
        } while (true);
    }

    /** Pumps the looper until a JS containing {@code parca} was evaluated (30 s at most). */
    String bekle(String parca) throws InterruptedException {
        for (long son = System.currentTimeMillis() + 30000; System.currentTimeMillis() < son; ) {
            pompala();
            for (String s : js) if (s.contains(parca)) return s;
            Thread.sleep(20);
        }
        throw new AssertionError(parca + " gelmedi: " + js);
    }

    /** What Ana's WebViewClient answers for a GET of {@code adres}. */
    WebResourceResponse istek(final String adres) {
        return web().getWebViewClient().shouldInterceptRequest(ana.w, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(adres); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }
}
