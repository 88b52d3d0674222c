/*
 * Checks konumBul and the compass. A geocoder shadow answers only for the fix used in konum(). The
 * location tests drive permission results, provider switches and the main looper's clock to reach
 * each error word, and check that no location listener is left behind. The compass test feeds a
 * rotation-vector event and follows sensor registration through pause, resume and turning the
 * compass off.
 */
package com.ixbedor.huzurvakti;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;

/** Jobs 4 and 5: finding the location and the compass. */
@RunWith(RobolectricTestRunner.class)
public class KonumPusulaTest {

    /** The device's geocoder, knowing only the fix of konum(). */
    @Implements(Geocoder.class)
    public static class Yerbulucu {
        /**
         * Set by the test before konumBul runs; static because the shadow is created by
         * Robolectric, not by the test.
         */
        static List<Address> adres;
        /**
         * Reporting a present geocoder makes the app ask it for names.
         */
        @Implementation public static boolean isPresent() { return true; }
        @Implementation protected List<Address> getFromLocation(double a, double o, int n) {
            // Only the exact fix with a positive result count gets the stored list; any other
            // query gets null.
            return a == 39.9334 && o == 32.8597 && n > 0 ? adres : null;
        }
    }

    /** A recent fix with permission gives coordinates, time zone and the geocoder's names. */
    @Config(shadows = Yerbulucu.class)
    @Test public void konum() throws Exception {
        Uygulama u = new Uygulama();
        shadowOf(u.ana.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
        Location l = new Location(NETWORK_PROVIDER);
        // The fix is a minute old.
        l.setLatitude(39.9334); l.setLongitude(32.8597); l.setTime(System.currentTimeMillis() - 60000);
        shadowOf((LocationManager) u.ana.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(NETWORK_PROVIDER, l);
        Address a = new Address(new Locale("tr", "TR"));
        a.setSubAdminArea("Çankaya"); a.setAdminArea("Ankara"); a.setCountryName("Türkiye"); a.setCountryCode("TR"); a.setLocality("Kızılay");
        Yerbulucu.adres = List.of(a);
        u.hv.konumBul();
        // tz comes from the default time zone, while the names come from the geocoder's address.
        assertEquals("window.hvKonum&&hvKonum(" + new JSONObject("{a:39.9334,o:32.8597,tz:'" + TimeZone.getDefault().getID()
                + "',ilce:'Çankaya',il:'Ankara',ulke:'Türkiye',ulkeKod:'TR',semt:'Kızılay'}") + ")", u.bekle("hvKonum("));
    }

    /** No permission asks for it, a refusal gives 'izin'; no provider nor fix 'kapali'; no fix in 25 s 'zaman', a second request leaving no listener. */
    @Test public void konumHatalari() throws Exception {
        Uygulama u = new Uygulama();
        shadowOf(u.ana.getApplication()).denyPermissions(ACCESS_COARSE_LOCATION);
        u.hv.konumBul();
        String[] istenen = shadowOf(u.ana).getLastRequestedPermission().requestedPermissions;
        assertEquals(ACCESS_COARSE_LOCATION, istenen[0]);
        // Both result slots are refusals, which gives 'izin'.
        u.ana.onRequestPermissionsResult(Ana.IZIN_KONUM, istenen, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        u.bekle("hvKonum(null,'izin')");
        shadowOf(u.ana.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
        ShadowLocationManager lm = shadowOf((LocationManager) u.ana.getSystemService(Context.LOCATION_SERVICE));
        // With both network and GPS off, konumBul answers 'kapali' without waiting.
        lm.setProviderEnabled(NETWORK_PROVIDER, false);
        lm.setProviderEnabled(GPS_PROVIDER, false);
        u.hv.konumBul();
        u.bekle("hvKonum(null,'kapali')");
        // Turning the network provider back on makes the next two requests wait for a fix that
        // never comes.
        lm.setProviderEnabled(NETWORK_PROVIDER, true);
        u.hv.konumBul();
        u.hv.konumBul(); // asked again while the first wait is pending
        // Advancing the main looper's clock 25 s fires the timeout, which gives 'zaman' and must
        // leave no listener from either request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        u.bekle("hvKonum(null,'zaman')");
        assertTrue(lm.getLocationUpdateListeners().isEmpty());
    }

    /** No sensor gives (null,-1); rotation-vector events the heading with a dot; pause and resume unregister and register. */
    @Test public void pusula() throws Exception {
        // Turkish formatting writes decimals with a comma, so this locale shows that the heading
        // is not formatted by locale.
        Locale.setDefault(new Locale("tr", "TR"));
        Uygulama u = new Uygulama();
        u.hv.pusula(true);
        // Without any sensor the page gets a null heading and -1.
        assertEquals("window.hvPusula&&hvPusula(null,-1)", u.bekle("hvPusula"));
        u.js.clear();
        SensorManager sm = (SensorManager) u.ana.getSystemService(Context.SENSOR_SERVICE);
        Sensor rv = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sm).addSensor(rv);
        u.hv.pusula(true);
        // turned 90° anticlockwise from north: facing west
        u.ana.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(rv).setValues(new float[]{0, 0, (float) Math.sqrt(0.5), (float) Math.sqrt(0.5)}).build());
        // The quaternion (0, 0, √½, √½) is a 90° anticlockwise turn about the vertical, which is
        // reported as 270.0.
        assertEquals("window.hvPusula&&hvPusula(270.0,3)", u.bekle("hvPusula"));
        // Pausing unregisters the activity as listener, and resuming registers it again for the
        // rotation-vector sensor.
        u.kontrol.pause();
        assertFalse(shadowOf(sm).hasListener(u.ana));
        u.kontrol.resume();
        assertTrue(shadowOf(sm).hasListener(u.ana, rv));
        u.hv.pusula(false);
        assertFalse(shadowOf(sm).hasListener(u.ana));
    }
}
