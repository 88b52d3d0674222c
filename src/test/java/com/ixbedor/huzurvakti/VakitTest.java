package com.ixbedor.huzurvakti;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2 and 3: prayer times and qibla through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class VakitTest {

    static int[] gun(Uygulama u, String istek) throws Exception {
        JSONArray a = new JSONArray(u.hv.vakitler(istek));
        a = a.getJSONArray(a.length() - 1);
        int[] v = new int[6];
        for (int i = 0; i < 6; i++) v[i] = a.getInt(i);
        return v;
    }

    static void yakin(String saatler, int[] v) {
        String[] s = saatler.split(" ");
        for (int i = 0; i < 6; i++)
            assertEquals(Vakit.AD[i], Integer.parseInt(s[i].substring(0, 2)) * 60 + Integer.parseInt(s[i].substring(3)), v[i], 2);
    }

    /** Diyanet's Istanbul times for 1 March 2025, Umm al-Qura's Makkah times for 21 June 2024. */
    @Test public void vakitler() throws Exception {
        Uygulama u = new Uygulama();
        yakin("06:08 07:32 13:22 16:29 19:03 20:22", gun(u, "{n:1,yil:2025,ay:3,gun:1}"));
        yakin("04:11 05:39 12:22 15:41 19:06 20:36",
                gun(u, "{yil:2024,ay:6,gun:21,a:21.4225,o:39.8262,tz:'Asia/Riyadh',yontem:'ummulkura'}"));
        JSONArray uc = new JSONArray(u.hv.vakitler("{n:3,yil:2026,ay:1,gun:30}"));
        assertEquals(3, uc.length());
        assertEquals(new JSONArray(u.hv.vakitler("{yil:2026,ay:2,gun:1}")).get(0).toString(), uc.get(2).toString());
    }

    /** Stored hesap and duzelt, the panel's vakitDuzelt only in Türkiye; a Stockholm summer still has six times. */
    @Test public void ayarlar() throws Exception {
        Uygulama u = new Uygulama();
        String mart = "{yil:2025,ay:3,gun:1}";
        int[] d = gun(u, mart);
        u.hv.ayarYaz("duzelt", "[1,0,0,0,0,-2]");
        u.hv.ayarYaz("panel", "{vakitDuzelt:[0,0,3]}");
        u.hv.ayarYaz("konum", "{a:41.0082,o:28.9784,ulke:'Türkiye'}");
        assertArrayEquals(new int[]{d[0] + 1, d[1], d[2] + 3, d[3], d[4], d[5] - 2}, gun(u, mart));
        u.hv.ayarYaz("konum", "{a:41.0082,o:28.9784,ulke:'Almanya'}");
        assertArrayEquals(new int[]{d[0] + 1, d[1], d[2], d[3], d[4], d[5] - 2}, gun(u, mart));
        u.hv.ayarYaz("hesap", "{yontem:'mwl',hanefi:true}");
        int[] h = gun(u, mart);
        assertEquals(7, h[1] - d[1], 1);   // MWL has no -7 min sunrise temkin
        assertEquals(43, h[3] - d[3], 3);  // Hanafi asr, less Diyanet's +4 temkin
        int[] s = gun(u, "{yil:2024,ay:6,gun:21,a:59.3293,o:18.0686,tz:'Europe/Stockholm',yontem:'mwl',hanefi:false}");
        yakin("01:54 03:31 12:50 17:30 22:08 23:40", s);
    }

    /** Job 3: Istanbul's known qibla bearing and distance to the Kaaba. */
    @Test public void kible() throws Exception {
        Uygulama u = new Uygulama();
        JSONObject i = new JSONObject(u.hv.kible(41.0082, 28.9784));
        assertEquals(151.6, i.getDouble("aci"), 0.3);
        assertEquals(2405, i.getDouble("km"), 15);
    }
}
