/*
 * Covers reading aloud and sounds. Reading aloud splits long text, reports the end once and can be
 * stopped. Sounds cover playing raw resources and picking a custom sound. A pick copies the file
 * under a new version name, removes the old file and channel, and points a new notification
 * channel at the copy. The sec helper drives the audio picker and returns a content URI with the
 * given bytes.
 */
package com.ixbedor.huzurvakti;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.speech.tts.TextToSpeech;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

/** Jobs 13 (read aloud) and 14 (sounds). */
@RunWith(RobolectricTestRunner.class)
public class SesTest {

    @Test public void okuma() throws Exception {
        Uygulama u = new Uygulama();
        ShadowTextToSpeech t = shadowOf(u.ana.tts);
        // Before Turkish is available, oku shows a toast, and hvOkuBitti is still called.
        t.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        u.hv.oku("merhaba", 1);
        assertTrue(u.bekle("hvToast").contains("hvOkuBitti"));
        ShadowTextToSpeech.addLanguageAvailability(new Locale("tr", "TR"));
        t.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        u.js.clear();
        // 8000 characters are spoken in three pieces: 3500, 3500 and the last 1000.
        u.hv.oku("a".repeat(3500) + "b".repeat(3500) + "c".repeat(1000), 1);
        u.pompala();
        assertEquals(3, t.getSpokenTextList().size());
        assertEquals("c".repeat(1000), t.getLastSpokenText());
        // The end is reported once, after the last piece only.
        assertEquals("[window.hvOkuBitti&&hvOkuBitti()]", u.js.toString());
        assertFalse(t.isStopped());
        u.hv.okuDur();
        assertTrue(t.isStopped());
    }

    /**
     * Opens the picker, registers b under a URI made from its length and returns it as the chosen
     * file.
     */
    static void sec(Uygulama u, byte[] b) {
        u.hv.sesSec();
        u.pompala();
        ShadowActivity.IntentForResult r = shadowOf(u.ana).getNextStartedActivityForResult();
        assertEquals("audio/*", r.intent.getType());
        Uri uri = Uri.parse("content://secici/" + b.length);
        shadowOf(u.ana.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(b));
        shadowOf(u.ana).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(uri));
        u.pompala();
    }

    @Test public void sesler() throws Exception {
        // Every media source reports a duration of 100 so the player can start.
        ShadowMediaPlayer.setMediaInfoProvider(d -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Uygulama u = new Uygulama();
        // An unknown sound name leaves no player.
        u.hv.sesCal("ezan_yok");
        u.pompala();
        assertNull(u.ana.mp);
        u.hv.sesCal("ezan_kisa");
        u.pompala();
        ShadowMediaPlayer m = shadowOf(u.ana.mp);
        assertEquals(R.raw.ezan_kisa, m.getSourceResId());
        assertTrue(m.isReallyPlaying());
        // Completing playback calls hvSesBitti.
        m.invokeCompletionListener();
        u.bekle("hvSesBitti");

        // The first notification entry uses the custom sound "ozel".
        u.hv.ayarYaz("bildirim", "{\"v\":[{\"ses\":\"ozel\"}]}");
        sec(u, new byte[]{1});
        // Trying the notification now records the channel for the first pick's version.
        u.hv.bildirimDene(0);
        String eski = u.hv.ayarOku("ozelSesSurum");
        // The 2 ms pause separates the two picks so that their ozelSesSurum values can differ.
        Thread.sleep(2);
        sec(u, new byte[]{2, 3});
        u.bekle("hvSesSecildi");
        String surum = u.hv.ayarOku("ozelSesSurum");
        File[] d = new File(u.ana.getFilesDir(), "ses").listFiles();
        // Only the second pick's file remains, named ozel plus the version plus .ogg.
        assertEquals(1, d.length);
        assertEquals("ozel" + surum + ".ogg", d[0].getName());
        assertArrayEquals(new byte[]{2, 3}, Files.readAllBytes(d[0].toPath()));
        Uri ses = Uri.parse("content://com.ixbedor.huzurvakti.dosya/ses/" + d[0].getName());
        assertEquals(ses.toString(), u.hv.ayarOku("ozelSesUri"));
        NotificationManager nm = u.ana.getSystemService(NotificationManager.class);
        ShadowNotificationManager sn = shadowOf(nm);
        // The first version's channel is deleted, and a test notification goes to a new channel
        // whose sound is the copied file.
        assertTrue(sn.isChannelDeleted("ozel_" + eski));
        u.hv.bildirimDene(0);
        assertEquals("ozel_" + surum, sn.getNotification(Zamanlayici.BILDIRIM_VAKIT).getChannelId());
        assertEquals(ses, nm.getNotificationChannel("ozel_" + surum).getSound());
        u.hv.sesCal("ozel");
        u.pompala();
        // Playing "ozel" uses the copied file's path.
        assertEquals(DataSource.toDataSource(d[0].getAbsolutePath()), shadowOf(u.ana.mp).getDataSource());

        u.js.clear();
        // One byte over 12 MB is refused with a toast, and the version stays the same.
        sec(u, new byte[12 * 1024 * 1024 + 1]);
        assertEquals("[hvToast('Dosya alınamadı (en fazla 12 MB ses)')]", u.js.toString());
        assertEquals(surum, u.hv.ayarOku("ozelSesSurum"));
    }
}
