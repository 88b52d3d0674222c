/*
 * Settings are stored as strings in one private SharedPreferences file, and some entries hold JSON
 * that json() parses on every read. A missing or malformed JSON value becomes an empty object, so
 * each typed getter can apply its own defaults for location, time zone, place name, method, the
 * hanefi flag, minute offsets and notification preferences. vakitler() gathers location, zone,
 * method, flag and offsets into a single call to Vakit.gun for the given day.
 */
package com.ixbedor.huzurvakti;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/** Ayarlar — "hv" SharedPreferences içinde tutulan metin/JSON değerleri;
 *  hem uygulama içi hem arka plan (bildirim, widget) okur. */
public final class Ayar {
    private Ayar() {}

    /**
     * Every accessor goes through this one file named "hv", so clearing it resets all settings at
     * once.
     */
    static SharedPreferences p(Context c) {
        return c.getSharedPreferences("hv", Context.MODE_PRIVATE);
    }

    /** Ham metin değer (yoksa "") */
    public static String oku(Context c, String ad) {
        return p(c).getString(ad, "");
    }

    public static void yaz(Context c, String ad, String deger) {
        // A null value is stored as an empty string, so a stored null reads back the same as an
        // absent key.
        p(c).edit().putString(ad, deger == null ? "" : deger).apply();
    }

    static JSONObject json(Context c, String ad) {
        try {
            String s = oku(c, ad);
            // An empty string means unset, and a parse failure falls into the catch, so corrupt
            // stored JSON behaves like no setting.
            return s.isEmpty() ? new JSONObject() : new JSONObject(s);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** [enlem, boylam] — konum henüz yoksa İstanbul varsayımı */
    public static double[] konum(Context c) {
        JSONObject k = json(c, "konum");
        // Keys "a" and "o" hold latitude and longitude and fall back separately, so an object with
        // only "a" mixes the stored latitude with the default longitude.
        return new double[]{k.optDouble("a", 41.0082), k.optDouble("o", 28.9784)};
    }

    public static String tz(Context c) {
        String t = json(c, "konum").optString("tz", "");
        // An absent or empty "tz" maps to the fixed default zone, not to the device zone.
        return t.isEmpty() ? "Europe/Istanbul" : t;
    }

    public static String yerAdi(Context c) {
        String a = json(c, "konum").optString("ad", "");
        return a.isEmpty() ? "İstanbul" : a;
    }

    /** duzelt (kullanıcı) + panel vakitDuzelt toplamı.
     *  Konumun ülkesi Türkiye değilse paneldeki düzeltme uygulanmaz. */
    public static int[] duzelt(Context c) {
        // Six slots, one per time, each starting at 0.
        int[] d = new int[6];
        try {
            String s = oku(c, "duzelt");
            if (s.length() > 0) {
                JSONArray a = new JSONArray(s);
                // User offsets are added index by index, entries beyond six are ignored, and
                // non-numeric entries add 0 through optInt.
                for (int i = 0; i < 6 && i < a.length(); i++) d[i] += a.optInt(i);
            }
            JSONArray pd = json(c, "panel").optJSONArray("vakitDuzelt");
            // A location with no "ulke" key takes the default, so panel offsets apply; any other
            // stored country skips them. Example: user +2 and panel +1 at index 1 give 3.
            if (pd != null && json(c, "konum").optString("ulke", "Türkiye")
                                  .equals("Türkiye")) {
                for (int i = 0; i < 6 && i < pd.length(); i++) d[i] += pd.optInt(i);
            }
        } catch (Exception ignored) {}
        // A malformed user array throws before the panel step, so all zeros are returned.
        return d;
    }

    public static Vakit.Yontem yontem(Context c) {
        return Vakit.yontem(json(c, "hesap").optString("yontem", "diyanet"));
    }

    public static boolean hanefi(Context c) {
        return json(c, "hesap").optBoolean("hanefi", false);
    }

    /** Verilen günün vakitleri (düzeltmeli) */
    public static int[] vakitler(Context c, Calendar gun) {
        double[] k = konum(c);
        return Vakit.gun(gun, k[0], k[1], tz(c), yontem(c), hanefi(c), duzelt(c));
    }

    /** Bildirim tercihleri; "v" yoksa 6 vakit için varsayılan
     *  {acik, once, ses, tekrar} kayıtları eklenir. */
    public static JSONObject bildirim(Context c) {
        JSONObject b = json(c, "bildirim");
        try {
            // The defaults exist only in the returned object and are not written back, so each
            // call rebuilds them until a "v" array is saved.
            if (!b.has("v")) {
                JSONArray v = new JSONArray();
                for (int i = 0; i < 6; i++) {
                    JSONObject vi = new JSONObject();
                    vi.put("acik", i != 1);          // ikinci vakit varsayılan kapalı
                    // Only index 0 gets 30 under "once" by default; the others get 0.
                    vi.put("once", i == 0 ? 30 : 0);
                    vi.put("ses", i == 0 || i == 1 ? "bildirim" : "ezan_guzel");
                    vi.put("tekrar", false);
                    v.put(vi);
                }
                b.put("v", v);
            }
        } catch (Exception ignored) {}
        return b;
    }
}
