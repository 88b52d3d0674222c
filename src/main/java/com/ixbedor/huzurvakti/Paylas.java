package com.ixbedor.huzurvakti;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Uygulama önbelleğindeki "paylas" klasörü ile uygulama deposundaki "ses" klasöründeki
 *  dosyaları content:// adresiyle salt okunur olarak paylaşıma açar. */
public class Paylas extends ContentProvider {

    /**
     * Callers build content URIs with this authority, so it has to match the authority the
     * provider is registered under.
     */
    static String yetki(android.content.Context c) { return c.getPackageName() + ".dosya"; }

    /**
     * There is nothing to prepare here, because the folders are resolved from getContext() on each
     * request.
     */
    @Override public boolean onCreate() { return true; }

    /** content://yetki/paylas/<ad> VEYA /ses/<ad> adresinden gerçek dosyayı çözer.
     *  İki segmentli ve gezinmesiz yoldan başka hiçbir şeye izin vermez. */
    File dosya(Uri uri) throws FileNotFoundException {
        java.util.List<String> p = uri.getPathSegments();
        // The path must have exactly two segments, and the name may not contain ".." or "/".
        // Segments come back decoded, so an encoded slash is caught too. For example,
        // /paylas/a.png passes, while /paylas/x/a.png and /ses/..a do not.
        if (p.size() != 2 || p.get(1).contains("..") || p.get(1).contains("/"))
            throw new FileNotFoundException();
        File taban;
        if (p.get(0).equals("paylas")) taban = new File(getContext().getCacheDir(), "paylas");
        else if (p.get(0).equals("ses")) taban = new File(getContext().getFilesDir(), "ses");
        else throw new FileNotFoundException();
        File f = new File(taban, p.get(1));
        // A missing file throws FileNotFoundException. query turns this into null, and openFile
        // passes it on to the caller.
        if (!f.exists()) throw new FileNotFoundException();
        return f;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored, so every descriptor opens read-only.
        return ParcelFileDescriptor.open(dosya(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        // The check runs on the lowercased last segment, so ".PNG" also gives image/png. No
        // segment or an unknown extension falls back to octet-stream.
        String a = uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment().toLowerCase();
        if (a.endsWith(".png")) return "image/png";
        if (a.endsWith(".jpg")) return "image/jpeg";
        if (a.endsWith(".ogg")) return "audio/ogg";
        if (a.endsWith(".mp3")) return "audio/mpeg";
        if (a.endsWith(".m4a")) return "audio/mp4";
        return "application/octet-stream";
    }

    @Override public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort) {
        try {
            File f = dosya(uri);
            // Returns a one-row cursor with name and size. Projection, selection and sort
            // arguments are ignored.
            MatrixCursor m = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            m.addRow(new Object[]{f.getName(), f.length()});
            return m;
        } catch (FileNotFoundException e) { return null; }
    }

    /**
     * insert returns null, and delete and update report zero rows, so no change is ever made.
     */
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
