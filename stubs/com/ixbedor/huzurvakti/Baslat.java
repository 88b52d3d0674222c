package com.ixbedor.huzurvakti;

import android.speech.tts.TextToSpeech;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Stand-in for the Android host: starts Ana through the launcher intent under Robolectric, prints
 * what the WebView loaded and was served, then makes each bridge call of -Dcagri the way the page
 * does ("ad [json args]", several joined by ";;") and prints its return value and the JS the app
 * evaluates back. The outside servers are answered by the stand-in {@link Sunucu}; its everyayah
 * part serves the folder of -Dsunucu.ses, by default target/ses with a few placeholder mp3s.
 */
@RunWith(RobolectricTestRunner.class)
public class Baslat {

    @Test public void baslat() throws Exception {
        Sunucu.baslat();
        if (System.getProperty("sunucu.ses") == null) {
            File k = new File("target/ses/Alafasy_64kbps");
            k.mkdirs();
            // Placeholders: an MPEG-1 layer 3 frame header, then silence.
            byte[] b = new byte[1044];
            b[0] = (byte) 0xFF; b[1] = (byte) 0xFB; b[2] = (byte) 0x90; b[3] = 0x64;
            for (String ad : new String[]{"001001", "112001", "112002", "112003", "112004"})
                Files.write(new File(k, ad + ".mp3").toPath(), b);
        }
        // A device's media player and Turkish voice, which Robolectric leaves out.
        ShadowMediaPlayer.setMediaInfoProvider(d -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowTextToSpeech.addLanguageAvailability(new Locale("tr", "TR"));
        Uygulama u = new Uygulama();
        Shadows.shadowOf(u.ana.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        String adres = u.web().getLastLoadedUrl();
        WebResourceResponse r = u.istek(adres);
        System.out.println("yüklendi: " + adres);
        // A response made without a status is what the WebView takes as 200 OK.
        System.out.println("sunuldu: " + (r.getStatusCode() == 0 ? 200 : r.getStatusCode()) + " " + r.getMimeType() + " "
                + r.getData().readAllBytes().length + " bayt");
        yaz(u);
        for (String cagri : System.getProperty("cagri", "").split(";;")) {
            if (cagri.isBlank()) continue;
            String[] p = cagri.trim().split("\\s+", 2);
            JSONArray arg = new JSONArray(p.length > 1 ? p[1] : "[]");
            Set<Thread> once = new HashSet<>(Thread.getAllStackTraces().keySet());
            Object donen = cagir(u.hv, p[0], arg);
            System.out.println("HV." + p[0] + arg.toString().replaceAll("^\\[|\\]$", "(").replaceFirst("\\($", ")")
                    + " → " + donen);
            // The call's own threads (downloads, lookups) finish while the main looper runs; the
            // settings' write-behind thread (queued-work-looper), started on a first write, lives on.
            for (long son = System.currentTimeMillis() + 120000; System.currentTimeMillis() < son; Thread.sleep(20)) {
                u.pompala();
                boolean suruyor = false;
                for (Thread t : Thread.getAllStackTraces().keySet())
                    if (!once.contains(t) && t.isAlive() && !t.isDaemon()
                            && !t.getName().equals("queued-work-looper")) suruyor = true;
                if (!suruyor) break;
            }
            u.pompala();
            yaz(u);
        }
    }

    static void yaz(Uygulama u) {
        for (String s : u.js) System.out.println("js: " + s);
        u.js.clear();
    }

    static Object cagir(Kopru hv, String ad, JSONArray arg) throws Exception {
        for (Method m : Kopru.class.getMethods()) {
            if (!m.getName().equals(ad) || m.getParameterCount() != arg.length()) continue;
            Object[] d = new Object[arg.length()];
            Class<?>[] t = m.getParameterTypes();
            for (int i = 0; i < d.length; i++)
                d[i] = t[i] == int.class ? arg.getInt(i) : t[i] == double.class ? arg.getDouble(i)
                        : t[i] == float.class ? (float) arg.getDouble(i)
                        : t[i] == boolean.class ? arg.getBoolean(i) : arg.getString(i);
            return m.invoke(hv, d);
        }
        throw new IllegalArgumentException("HV." + ad + " bu kadar argümanla yok");
    }
}
