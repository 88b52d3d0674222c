/*
 * Starts the app through the Uygulama helper and checks what startup leaves behind. The WebView
 * loads the bundled index page, and the request interceptor serves local files, answers 404 for
 * missing ones and leaves outside URLs alone. An alarm and a panel job are pending after launch. A
 * "sayfa" extra steers the page, and the back key is handed to the page's script.
 */
package com.ixbedor.huzurvakti;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: open the app. */
@RunWith(RobolectricTestRunner.class)
public class AcilisTest {

    @Test public void acilis() throws Exception {
        Uygulama u = new Uygulama();
        assertEquals(Ana.KOK + "www/index.html", u.web().getLastLoadedUrl());
        // Requests under Ana.KOK are answered from the app's own files; the body is read as UTF-8
        // and must contain the "HV." prefix the page uses for the bridge.
        WebResourceResponse r = u.istek(Ana.KOK + "www/index.html");
        assertEquals("text/html", r.getMimeType());
        assertTrue(new String(r.getData().readAllBytes(), "UTF-8").contains("HV."));
        assertEquals(404, u.istek(Ana.KOK + "www/yok.js").getStatusCode());
        // A URL outside Ana.KOK gets null, which makes the WebView fetch it itself.
        assertNull(u.istek("https://example.org/x"));
        assertNotNull(shadowOf((AlarmManager) u.ana.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        assertNotNull(((JobScheduler) u.ana.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(PanelIs.IS));
    }

    @Test public void sayfaIstegi() throws Exception {
        Uygulama u = new Uygulama(Uygulama.baslatici().putExtra("sayfa", "kible"));
        assertEquals(Ana.KOK + "www/index.html#kible", u.web().getLastLoadedUrl());
        // Once the page is loaded, a later intent's extra reaches it as a guarded hvSayfa call
        // instead of a URL fragment.
        u.kontrol.newIntent(new Intent().putExtra("sayfa", "duyuru"));
        assertEquals("window.hvSayfa&&hvSayfa(\"duyuru\")", u.bekle("hvSayfa"));
        // Back is handed to hvGeri; if that hook is missing or returns a falsy value, HV.cik()
        // runs.
        u.ana.onBackPressed();
        assertEquals("(window.hvGeri&&hvGeri())||HV.cik()", u.bekle("hvGeri"));
    }
}
