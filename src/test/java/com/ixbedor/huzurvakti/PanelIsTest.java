/*
 * Drives the PanelIs job against a panel file whose contents the test rewrites between fetches. It
 * checks the stored panel text, notifications for new announcements and the shift of prayer times
 * by vakitDuzelt. A stored location can turn that shift off, and a non-JSON reply leaves the
 * stored panel as it was.
 */
package com.ixbedor.huzurvakti;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 10: the announcements panel, through the content server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PanelIsTest {

    /**
     * Builds one announcement whose title is D plus its id, with bildirim set to b.
     */
    static String duyuru(int id, boolean b) {
        return "{\"id\":" + id + ",\"baslik\":\"D" + id + "\",\"metin\":\"m\",\"bildirim\":" + b + "}";
    }

    @Test public void panel() throws Exception {
        Sunucu.baslat();
        Path f = Files.createTempFile("panel", ".json");
        System.setProperty("sunucu.panel", f.toString());
        // vakitDuzelt holds six offsets, 0 through 5.
        String ilk = "{\"duyurular\":[" + duyuru(1, true) + "],\"vakitDuzelt\":[0,1,2,3,4,5]}";
        Files.writeString(f, ilk);
        Uygulama u = new Uygulama();
        JSONArray once = new JSONArray(u.hv.vakitler("{}")).getJSONArray(0);
        PanelIs is = Robolectric.setupService(PanelIs.class);
        // onStartJob returns true, so the job finishes later, and the loop waits up to 1500 × 20
        // ms = 30 s for that.
        assertTrue(is.onStartJob(null));
        for (int i = 0; i < 1500 && !shadowOf(is).getIsJobFinished(); i++) Thread.sleep(20);
        assertEquals(ilk, u.hv.panel());
        NotificationManager nm = (NotificationManager) u.ana.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first fetch posts no notification, even for an announcement marked bildirim.
        assertEquals(0, shadowOf(nm).size());
        JSONArray sonra = new JSONArray(u.hv.vakitler("{}")).getJSONArray(0);
        // Each of the six times moves by its own offset i.
        for (int i = 0; i < 6; i++) assertEquals(once.getInt(i) + i, sonra.getInt(i));
        u.hv.ayarYaz("konum", "{\"a\":41.0082,\"o\":28.9784,\"tz\":\"Europe/Istanbul\",\"ulke\":\"Almanya\"}");
        // A stored location whose ulke is Almanya gives the uncorrected first row again.
        assertEquals(once.toString(), new JSONArray(u.hv.vakitler("{}")).getString(0));

        String yeni = "{\"duyurular\":[" + duyuru(1, true) + "," + duyuru(2, true) + "," + duyuru(3, false) + "]}";
        Files.writeString(f, yeni);
        u.hv.panelCek();
        assertEquals("window.hvPanel && hvPanel(" + JSONObject.quote(yeni) + ")", u.bekle("hvPanel("));
        List<Notification> n = shadowOf(nm).getAllNotifications();
        // Only D2 is notified, because D1 was already known and D3 has bildirim false.
        assertEquals(1, n.size());
        assertEquals("D2", n.get(0).extras.getString(Notification.EXTRA_TITLE));

        u.js.clear();
        Files.writeString(f, "<html>bakım</html>");
        u.hv.panelCek();
        // A reply that is not JSON reaches the page as null and keeps the previous panel text.
        assertEquals("window.hvPanel && hvPanel(null)", u.bekle("hvPanel("));
        assertEquals(yeni, u.hv.panel());
    }
}
