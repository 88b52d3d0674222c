/*
 * Builds a folder of fake ayah files for the audio server and checks sesIndir. It checks the
 * progress calls to hvIndirme, the copies under kuranses, the sesDurum and sesVarMi answers, and
 * serving the copies through the request interceptor. Failing downloads and a kari name with ".."
 * are checked separately.
 */
package com.ixbedor.huzurvakti;

import static org.junit.Assert.*;

import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 12: Quran audio, through the everyayah stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KuranSesTest {

    /** The stand-in's folder: kari Kari_1 with the besmele and sure 112's four ayahs. */
    static Path sunucu() throws Exception {
        Sunucu.baslat();
        // Files are named by three-digit sure and three-digit ayah; each holds its name repeated
        // 100 times, 600 bytes.
        Path d = Files.createTempDirectory("ses"), k = Files.createDirectories(d.resolve("Kari_1"));
        for (String ad : new String[]{"001001", "112001", "112002", "112003", "112004"})
            Files.writeString(k.resolve(ad + ".mp3"), ad.repeat(100));
        // The sunucu.ses property points the server at this folder.
        System.setProperty("sunucu.ses", d.toString());
        return k;
    }

    @Test public void sesIndir() throws Exception {
        Path k = sunucu();
        Uygulama u = new Uygulama();
        u.hv.sesIndir("Kari_1", 112, 4);
        u.bekle("hvIndirme(112,4,4)");
        List<String> ilerleme = new ArrayList<>();
        for (String s : u.js) if (s.contains("hvIndirme")) ilerleme.add(s.replace("window.hvIndirme&&", ""));
        // Progress is reported at 0, at 3 and at 4 of 4, each time as sure, done and total.
        assertEquals(List.of("hvIndirme(112,0,4)", "hvIndirme(112,3,4)", "hvIndirme(112,4,4)"), ilerleme);
        File yerel = new File(u.ana.getFilesDir(), "kuranses/Kari_1");
        // Every file on the server, the besmele included, must be copied byte for byte.
        for (File f : k.toFile().listFiles())
            assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(yerel, f.getName()).toPath()));
        assertEquals("4", u.hv.sesDurum("Kari_1", 112));
        assertEquals("1", u.hv.sesVarMi("Kari_1", 112, 4));
        assertEquals("0", u.hv.sesVarMi("Kari_1", 112, 5));
        // Downloaded files are served under Ana.KOK as audio/mpeg, and a file not downloaded gives
        // 404.
        WebResourceResponse r = u.istek(Ana.KOK + "kuranses/Kari_1/112002.mp3");
        assertEquals("audio/mpeg", r.getMimeType());
        assertArrayEquals(Files.readAllBytes(k.resolve("112002.mp3")), r.getData().readAllBytes());
        assertEquals(404, u.istek(Ana.KOK + "kuranses/Kari_1/113001.mp3").getStatusCode());
    }

    @Test public void hatalar() throws Exception {
        sunucu();
        Uygulama u = new Uygulama();
        u.hv.sesIndir("Kari_1", 113, 5); // the server has the besmele, not sure 113
        // A failed download reports 0 of 5 with a trailing 1.
        assertEquals("window.hvIndirme&&hvIndirme(113,0,5,1)", u.bekle(",1)"));
        u.js.clear();
        // A kari name with ".." gets no JS at all, even after half a second and a pump, and
        // sesDurum reports 0 for it.
        u.hv.sesIndir("../Kari_1", 112, 4);
        Thread.sleep(500);
        u.pompala();
        assertEquals(List.of(), u.js);
        assertEquals("0", u.hv.sesDurum("../Kari_1", 112));
    }
}
