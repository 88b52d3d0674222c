/*
 * Exercises the device-facing bridge calls one area per test. It covers stored settings and their
 * wipe, permission state and requests, screen flags and insets, outside links and the rating link,
 * and version info and vibration. Each bridge call that posts work is followed by pompala, so the
 * started intents and the evaluated JS are recorded before the assertions read them.
 */
package com.ixbedor.huzurvakti;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Insets;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSensor;

/** Jobs 17 (settings and reset), 18 (permissions), 19 (screen), 20 (links, rating, version, vibration). */
@RunWith(RobolectricTestRunner.class)
public class CihazTest {

    @Test public void ayarlarVeSifirlama() {
        Uygulama u = new Uygulama();
        AlarmManager am = u.ana.getSystemService(AlarmManager.class);
        // Six empty per-time entries under "v" are stored and read back unchanged.
        u.hv.ayarYaz("bildirim", "{\"v\":[{},{},{},{},{},{}]}");
        assertEquals("{\"v\":[{},{},{},{},{},{}]}", u.hv.ayarOku("bildirim"));
        // Startup leaves an alarm pending; after zamanla with these six empty entries, none is
        // pending.
        u.hv.zamanla();
        assertNull(shadowOf(am).peekNextScheduledAlarm());
        // Wiping the data makes ayarOku return an empty string and schedules again, so an alarm is
        // back.
        u.hv.verileriSil();
        assertEquals("", u.hv.ayarOku("bildirim"));
        assertNotNull(shadowOf(am).peekNextScheduledAlarm());
    }

    @Test public void izinler() throws Exception {
        Uygulama u = new Uygulama();
        ShadowApplication a = shadowOf(u.ana.getApplication());
        ShadowActivity s = shadowOf(u.ana);
        // Nothing is granted yet, so all four flags start false and sdk reports 35.
        assertEquals("{\"bildirim\":false,\"alarm\":false,\"konum\":false,\"pil\":false,\"sdk\":35}", u.hv.izinler());
        u.hv.izinIste("konum");
        // pompala runs the posted tasks so the permission request is recorded.
        u.pompala();
        assertEquals(Ana.IZIN_KONUM, s.getLastRequestedPermission().requestCode);
        assertEquals(ACCESS_COARSE_LOCATION, s.getLastRequestedPermission().requestedPermissions[0]);
        // A refused coarse-location result reaches the page as hvKonum(null,'izin').
        u.ana.onRequestPermissionsResult(Ana.IZIN_KONUM, new String[]{ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("window.hvKonum&&hvKonum(null,'izin')", u.bekle("hvKonum"));
        a.grantPermissions(ACCESS_COARSE_LOCATION);
        // With permission held but location turned off, a granted result gives 'kapali' instead of
        // a fix.
        shadowOf(u.ana.getSystemService(LocationManager.class)).setLocationEnabled(false);
        u.js.clear();
        u.ana.onRequestPermissionsResult(Ana.IZIN_KONUM, new String[]{ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("window.hvKonum&&hvKonum(null,'kapali')", u.bekle("hvKonum"));

        u.hv.izinIste("bildirim");
        u.pompala();
        assertEquals(POST_NOTIFICATIONS, s.getLastRequestedPermission().requestedPermissions[0]);
        a.grantPermissions(POST_NOTIFICATIONS);
        // Granting notifications and exact alarms turns those flags true, konum is true from the
        // earlier grant, and pil stays false.
        shadowOf(u.ana.getSystemService(AlarmManager.class)).setCanScheduleExactAlarms(true);
        assertEquals("{\"bildirim\":true,\"alarm\":true,\"konum\":true,\"pil\":false,\"sdk\":35}", u.hv.izinler());
        // A granted notification result is followed by an hvIzin() call to the page.
        u.ana.onRequestPermissionsResult(Ana.IZIN_BILDIRIM, new String[]{POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        u.bekle("hvIzin()");
        // Each row holds the izinIste key, the settings action expected and the data string
        // expected, null where the intent carries none.
        String[][] ekran = {{"bildirim", Settings.ACTION_APP_NOTIFICATION_SETTINGS, null},
                {"alarm", Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, "package:com.ixbedor.huzurvakti"},
                {"pil", Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, null},
                {"ayarlar", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:com.ixbedor.huzurvakti"}};
        for (String[] e : ekran) {
            u.hv.izinIste(e[0]);
            u.pompala();
            Intent i = s.getNextStartedActivity();
            assertEquals(e[1], i.getAction());
            assertEquals(e[2], i.getDataString());
        }
    }

    /**
     * xhdpi fixes the density at 2, which the inset check below relies on.
     */
    @Test @Config(qualifiers = "xhdpi") public void ekran() throws Exception {
        Uygulama u = new Uygulama();
        u.hv.ekranAcik(true);
        u.pompala();
        assertNotEquals(0, u.ana.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        u.hv.ekranAcik(false);
        u.pompala();
        assertEquals(0, u.ana.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowInsetsController c = u.ana.getWindow().getInsetsController();
        u.hv.tamEkran(true);
        u.pompala();
        // Full screen removes both system bars from the requested visible types; leaving it
        // restores them.
        assertEquals(0, c.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
        u.hv.tamEkran(false);
        u.pompala();
        assertEquals(WindowInsets.Type.systemBars(), c.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
        u.js.clear();
        ((View) u.ana.w.getParent()).dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 72, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48)).build());
        // At density 2 the 72 px status bar and 48 px navigation bar reach hvInset as 36 and 24,
        // and insetler returns the same pair.
        assertEquals("window.hvInset&&hvInset(36,24)", u.bekle("hvInset"));
        assertEquals("[36,24]", u.hv.insetler());
        // cik moves the task to the back, which shows only after the looper runs.
        u.hv.cik();
        u.pompala();
        assertTrue(shadowOf(u.ana).isTaskMovedToBack());
    }

    @Test public void baglantiSurumTitresim() throws Exception {
        Uygulama u = new Uygulama();
        ShadowActivity s = shadowOf(u.ana);
        u.hv.ac("https://example.org/a");
        assertEquals(Uri.parse("https://example.org/a"), s.getNextStartedActivity().getData());
        // Robolectric does not check whether an activity resolves yet, so the market URI is
        // started directly.
        u.hv.degerlendir();
        assertEquals("market://details?id=com.ixbedor.huzurvakti", s.getNextStartedActivity().getDataString());
        String web = "https://play.google.com/store/apps/details?id=com.ixbedor.huzurvakti";
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = ri.activityInfo.name = "tarayici";
        shadowOf(u.ana.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), ri);
        // Once resolvability is checked, only the web store URL has a handler, so degerlendir
        // falls back to it.
        shadowOf(u.ana.getApplication()).checkActivities(true);
        u.hv.degerlendir();
        assertEquals(web, s.getNextStartedActivity().getDataString());
        // With resolvability checked, a string no activity can handle ends in a toast.
        u.hv.ac("bozuk");
        assertEquals("hvToast('Açılamadı')", u.bekle("hvToast"));

        // With a magnetic-field sensor present, surum reports pusula true; tts stays false in this
        // test.
        shadowOf(u.ana.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        assertEquals("{\"ad\":\"1.0\",\"kod\":1,\"sdk\":35,\"paket\":\"com.ixbedor.huzurvakti\",\"pusula\":true,\"tts\":false}", u.hv.surum());
        // titret(5) yields a 10 ms vibration.
        u.hv.titret(5);
        assertEquals(10, shadowOf(u.ana.getSystemService(Vibrator.class)).getMilliseconds());
    }
}
