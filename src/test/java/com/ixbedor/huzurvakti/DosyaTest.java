/*
 * Checks sharing, saving to the gallery and backups through the app's content provider and
 * MediaStore. Shared images come back through a content URI that gives their type, bytes, name and
 * size, refuses writes and rejects paths outside its folder. Saves insert a MediaStore row first
 * and then write to the stream registered for that row. A backup file picked with
 * ACTION_OPEN_DOCUMENT is read and handed to the page as a JSON string.
 */
package com.ixbedor.huzurvakti;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 15 (share and save) and 16 (backup). */
@RunWith(RobolectricTestRunner.class)
public class DosyaTest {

    @Test public void paylasim() throws Exception {
        Uygulama u = new Uygulama();
        ContentResolver cr = u.ana.getContentResolver();
        // Text is shared through a chooser whose inner intent carries it in EXTRA_TEXT.
        u.hv.paylasMetin("selam");
        Intent c = shadowOf(u.ana).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, c.getAction());
        assertEquals("selam", c.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        // These seven bytes must come back exactly through the share URI and through the gallery
        // stream.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        String veri = "data:image/png;base64," + Base64.encodeToString(png, 0);
        u.hv.paylasResim(veri, "metin");
        Intent i = shadowOf(u.ana).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("metin", i.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = i.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI served by the app's provider reports the image type and yields the same bytes.
        assertEquals("image/png", cr.getType(uri));
        assertArrayEquals(png, cr.openInputStream(uri).readAllBytes());
        Cursor q = cr.query(uri, null, null, null, null);
        assertTrue(q.moveToFirst());
        // The first column is the URI's last path segment and the second the byte count, 7.
        assertEquals(uri.getLastPathSegment(), q.getString(0));
        assertEquals(7, q.getLong(1));
        ParcelFileDescriptor fd = cr.openFileDescriptor(uri, "w");
        // The descriptor opens for "w", but writing through it fails, so receivers cannot change
        // the shared file.
        assertThrows(IOException.class, () -> new FileOutputStream(fd.getFileDescriptor()).write(1));
        String ad = uri.getLastPathSegment();
        // A path that climbs out of the share folder, one below a shared file and one in another
        // folder all query to null.
        for (String y : new String[]{"paylas/..", "paylas/" + ad + "/x", "x/" + ad})
            assertNull(y, cr.query(Uri.parse("content://" + uri.getAuthority() + "/" + y), null, null, null, null));

        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The stream registered for the first Images row catches what resimKaydet writes after its
        // insert.
        shadowOf(cr).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), o);
        u.hv.resimKaydet(veri);
        assertArrayEquals(png, o.toByteArray());
        ContentValues v = shadowOf(cr).getInsertStatements().get(0).getContentValues();
        assertEquals("image/png", v.get(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("Pictures/Huzur Vakti", v.get(MediaStore.Images.Media.RELATIVE_PATH));
        // Only the start of the toast text is matched.
        u.bekle("hvToast('Galeriye kaydedildi");
    }

    @Test public void yedek() throws Exception {
        Uygulama u = new Uygulama();
        ContentResolver cr = u.ana.getContentResolver();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // As with images, the first Downloads row's stream receives the backup text.
        shadowOf(cr).registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), o);
        u.hv.yedekKaydet("{\"konum\":\"İzmir\"}");
        // Reading the stream as UTF-8 shows that İ survives the write.
        assertEquals("{\"konum\":\"İzmir\"}", o.toString("UTF-8"));
        ContentValues v = shadowOf(cr).getInsertStatements().get(0).getContentValues();
        assertEquals("Download", v.get(MediaStore.Downloads.RELATIVE_PATH));
        // The file name carries an eight-digit stamp and a four-digit stamp before .json.
        assertTrue(v.getAsString(MediaStore.Downloads.DISPLAY_NAME).matches("huzur-vakti-yedek-\\d{8}-\\d{4}\\.json"));
        u.bekle("Yedek İndirilenler");

        u.hv.yedekAc();
        u.pompala();
        ShadowActivity.IntentForResult r = shadowOf(u.ana).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, r.intent.getAction());
        Uri dosya = Uri.parse("content://secici/yedek");
        shadowOf(cr).registerInputStream(dosya, new ByteArrayInputStream("{\"a\":\"ş\"}\n".getBytes("UTF-8")));
        // The picker result hands over a file of UTF-8 JSON with ş and a trailing newline.
        shadowOf(u.ana).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(dosya));
        // The text reaches hvYedekGeldi as a JSON string literal, so its quotes are escaped, the
        // newline becomes \n and ş is kept as is.
        assertEquals("window.hvYedekGeldi&&hvYedekGeldi(\"{\\\"a\\\":\\\"ş\\\"}\\n\")", u.bekle("hvYedekGeldi"));
    }
}
