/*
 * Keeps one pending alarm for the nearest upcoming event and a second alarm for refreshing the
 * widgets. zamanla scans three days of prayer times, pre-time warnings and JSON reminders, then
 * sets an HV_ALARM broadcast to Alici carrying the event kind, index and time. bildir and hatirlat
 * build the prayer-time and reminder notifications. The notification channel comes from kanal,
 * which creates one channel per sound key on first use. Only one event alarm is held at a time, so
 * a later event is scheduled only when zamanla runs again.
 */
package com.ixbedor.huzurvakti;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sonraki bildirimi kuran yer: vakit alarmı, vakit öncesi uyarı ve
 * hatırlatmalar tek bir "bir sonraki şey hangisi" sorusuyla çözülür.
 */
public final class Zamanlayici {

    private Zamanlayici() { }

    /**
     * Every prayer-time notification shares id 100, so a new one replaces the previous one.
     */
    static final int BILDIRIM_VAKIT = 100;
    static final int BILDIRIM_DUYURU = 200;
    static final int BILDIRIM_HATIRLAT = 300;

    /** Ezan sesleri — res/raw/ altında: ezan_<ad> */
    public static final String[] SESLER = { "ezan_guzel", "ezan_azan", "ezan_kisa" };

    // ── ses kanalları ───────────────────────────────────────────────
    // Android 8+'da bir bildirimin sesi kanala bağlıdır, bu yüzden her ses
    // için ayrı bir kanal kullanılır.

    // Ses anahtarının kullanıcıya gösterilen adı.
    static String sesAdi(String k) {
        // Unknown keys are returned unchanged as their own display name.
        if (k.equals("ezan_guzel")) return "Uzun ezan";
        if (k.equals("ezan_azan")) return "Ezan 2";
        if (k.equals("ezan_kisa")) return "Kısa ezan";
        return k;
    }

    /** Bildirime tıklanınca uygulamanın verilen sayfasını açar. */
    static PendingIntent acmaNiyeti(Context c, String sayfa) {
        Intent i = new Intent(c, Ana.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("sayfa", sayfa);
        // The request code is the page's hash, so each page gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the "sayfa" extra.
        return PendingIntent.getActivity(c, sayfa.hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static Notification.Builder kurucu(Context c, String kanal) {
        // The channel id is used only on API 26 and above.
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(c, kanal) : new Notification.Builder(c);
        b.setSmallIcon(R.drawable.bildirim).setColor(0xFF0F6B4F).setAutoCancel(true);
        return b;
    }

    /** Kanal yoksa yaratır, varsa adını döndürür. (api<26'da kanal yok ve ses zorlanır) */
    static String kanal(Context c, String ses) {
        if (ses == null || ses.length() == 0) ses = "bildirim";
        // The custom sound's channel id includes the stored ozelSesSurum value. A different stored
        // value therefore yields a new channel carrying the current sound, since an existing
        // channel keeps the sound it was created with.
        String ad = ses.equals("ozel") ? "ozel_" + Ayar.oku(c, "ozelSesSurum") : ses;
        if (Build.VERSION.SDK_INT < 26) return ad;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // An existing channel is returned as-is, and its importance and sound are not reapplied.
        if (nm.getNotificationChannel(ad) != null) return ad;

        int oncelik; String isim;
        // "ezan_*", "ozel" and any unlisted key such as "bildirim" get high importance. "sessiz"
        // gets low, and "duyuru" and "hatirlatma" get default importance.
        if (ses.startsWith("ezan_")) {
            oncelik = NotificationManager.IMPORTANCE_HIGH;
            isim = "Ezan sesi (" + sesAdi(ses) + ")";
        } else if (ses.equals("ozel")) {
            oncelik = NotificationManager.IMPORTANCE_HIGH;
            isim = "Ezan sesi (kendi sesim)";
        } else if (ses.equals("sessiz")) {
            oncelik = NotificationManager.IMPORTANCE_LOW;
            isim = "Sessiz vakit bildirimi";
        } else if (ses.equals("duyuru")) {
            oncelik = NotificationManager.IMPORTANCE_DEFAULT;
            isim = "Duyurular";
        } else if (ses.equals("hatirlatma")) {
            oncelik = NotificationManager.IMPORTANCE_DEFAULT;
            isim = "Cuma ve günün ayeti";
        } else {
            oncelik = NotificationManager.IMPORTANCE_HIGH;
            isim = "Vakit bildirimi (kısa ses)";
        }
        NotificationChannel k = new NotificationChannel(ad, isim, oncelik);
        // Only ezan and custom sounds get an explicit URI, "sessiz" is muted, and other keys keep
        // the channel's default sound.
        if (ses.startsWith("ezan_") || ses.equals("ozel")) {
            k.setSound(sesUri(c, ses), new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        } else if (ses.equals("sessiz")) {
            k.setSound(null, null);
        }
        // Vibration is off only for "sessiz".
        k.enableVibration(!ses.equals("sessiz"));
        k.setShowBadge(false);
        nm.createNotificationChannel(k);
        return ad;
    }

    static Uri sesUri(Context c, String ses) {
        // Ezan keys map to a raw resource by name. A custom sound with an empty stored URI, and
        // every other key, falls back to the system default notification sound.
        if (ses.startsWith("ezan_"))
            return Uri.parse("android.resource://" + c.getPackageName() + "/raw/" + ses);
        if (ses.equals("ozel")) {
            String u = Ayar.oku(c, "ozelSesUri");
            if (u.length() > 0) return Uri.parse(u);
        }
        return Settings.System.DEFAULT_NOTIFICATION_URI;
    }

    /**
     * Vakit bildirimi ("vakit" ya da vakitten önceki "once" uyarısı).
     */
    static void bildir(Context c, String tur, int i, long suan) {
        try {
            // Entry i of the "v" array holds that time's settings: acik, ses, once and tekrar.
            JSONObject kayit = Ayar.bildirim(c).getJSONArray("v").getJSONObject(i);
            boolean once = tur.equals("once");
            // Pre-time warnings always use the "bildirim" channel, whatever sound the entry sets.
            String ses = once ? "bildirim" : kayit.optString("ses", "bildirim");
            String kanalAdi = kanal(c, ses);
            int vakit = Ayar.vakitler(c, Calendar.getInstance())[i];
            String sa = Vakit.hm(vakit);

            // During Ramadan, the pre-warning for index 0 becomes the sahur text and the main
            // notification for index 4 becomes the iftar text. Outside these cases, index 1 gets
            // its own sunrise text.
            boolean ramazan = ramazanMi(c);
            String baslik, metin;
            if (ramazan && once && i == 0) {
                baslik = "Sahur vakti · imsaka " + kayit.optInt("once") + " dk";
                metin = "İmsak " + sa + " · " + Ayar.yerAdi(c);
            } else if (ramazan && !once && i == 4) {
                baslik = "İftar vakti";
                metin = "Allah kabul etsin · Akşam " + sa + " · " + Ayar.yerAdi(c);
            } else if (once) {
                baslik = Vakit.AD[i] + " vaktine " + kayit.optInt("once") + " dk kaldı";
                metin = Vakit.AD[i] + " " + sa + " · " + Ayar.yerAdi(c);
            } else if (i == 1) {
                baslik = "Güneş doğdu";
                metin = "İmsak vakti çıktı · " + sa + " · " + Ayar.yerAdi(c);
            } else {
                baslik = Vakit.AD[i] + " vakti";
                metin = (i == 0 ? "İmsak vakti girdi" : Vakit.AD[i] + " namazı vakti girdi")
                        + " · " + sa + " · " + Ayar.yerAdi(c);
            }

            Notification.Builder b = kurucu(c, kanalAdi)
                    .setContentTitle(baslik).setContentText(metin)
                    .setContentIntent(acmaNiyeti(c, "ana"))
                    .setWhen(suan).setShowWhen(true)
                    .setCategory(Notification.CATEGORY_REMINDER);
            if (Build.VERSION.SDK_INT < 26) {
                // 26 öncesinde kanal yok; ses ve öncelik bildirime verilir.
                if (!ses.equals("sessiz")) b.setSound(sesUri(c, ses));
                b.setPriority(Notification.PRIORITY_HIGH);
            }

            // ezan çalıyorken susturma: niyet hem düğmeye hem bildirim silinmesine verilir
            if (!once && (ses.startsWith("ezan_") || ses.equals("ozel"))) {
                // The stop action and the delete intent send the same HV_SUSTUR broadcast, but
                // request codes 7 and 8 keep them as two separate PendingIntents.
                Intent s = new Intent(c, Alici.class).setAction("HV_SUSTUR");
                b.addAction(new Notification.Action.Builder(null, "Sesi kapat",
                        PendingIntent.getBroadcast(c, 7, s,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build());
                b.setDeleteIntent(PendingIntent.getBroadcast(c, 8, s,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
            // FLAG_INSISTENT must be set on the built Notification, and it repeats the sound until
            // the notification is dismissed.
            Notification n = b.build();
            // tekrar açıksa ses, bildirim kapatılana kadar sürer
            if (!once && kayit.optBoolean("tekrar")) n.flags |= Notification.FLAG_INSISTENT;
            ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(BILDIRIM_VAKIT, n);
        } catch (Exception ignored) { }
    }

    static boolean ramazanMi(Context c) {
        JSONObject r = Ayar.json(c, "ramazan");
        String bas = r.optString("bas"), bit = r.optString("bit");
        String bugun = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // The yyyy-MM-dd strings compare in date order. An empty "bas" gives false, and an empty
        // "bit" also gives false, because any date string compares greater than "".
        return bas.length() > 0 && bugun.compareTo(bas) >= 0 && bugun.compareTo(bit) <= 0;
    }

    /**
     * The reminder is looked up by id in the "hatirlatmalar" array, and the last match wins.
     * Unparsable JSON leaves h null, so the default title "Hatırlatma" is used.
     */
    static void hatirlat(Context c, String id) {
        JSONObject h = null;
        try {
            JSONArray a = new JSONArray(Ayar.oku(c, "hatirlatmalar"));
            for (int i = 0; i < a.length(); i++)
                if (a.getJSONObject(i).optString("id").equals(id)) h = a.getJSONObject(i);
        } catch (Exception ignored) { }
        // Per-id text in "hatirlatmaMetni" overrides the reminder's title or text only when that
        // field is non-empty.
        JSONObject ozel = Ayar.json(c, "hatirlatmaMetni").optJSONObject(id);
        String baslik = ozel != null && ozel.optString("baslik").length() > 0 ? ozel.optString("baslik")
                : h != null ? h.optString("baslik") : "Hatırlatma";
        String metin = ozel != null && ozel.optString("metin").length() > 0 ? ozel.optString("metin")
                : h != null ? h.optString("metin") : "";
        // "sayfa" yoksa ana ekran açılır.
        String sayfa = h != null ? h.optString("sayfa", "ana") : "ana";
        Notification.Builder b = kurucu(c, kanal(c, "hatirlatma"))
                .setContentTitle(baslik).setContentText(metin)
                .setStyle(new Notification.BigTextStyle().bigText(metin))
                .setContentIntent(acmaNiyeti(c, sayfa));
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // id'ye göre 300..363 arası bildirim kimliği
        nm.notify(BILDIRIM_HATIRLAT + (id.hashCode() & 0x3f), b.build());
    }

    /** Sonraki vakti ve hatırlatmayı kur, widget yenileme alarmını da kur. */
    public static void zamanla(Context c) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            JSONArray vb = Ayar.bildirim(c).getJSONArray("v");
            // enYakin tracks the nearest prayer time whether or not it is enabled, for the widget
            // refresh. enYakinOlay tracks the nearest enabled event. The extra 1000 ms means a
            // time within the next second, such as one whose alarm is firing now, is not picked
            // again.
            long enYakin = Long.MAX_VALUE, enYakinOlay = Long.MAX_VALUE, suan = System.currentTimeMillis();
            String ne = null;
            int no = -1;

            // Three days are scanned: today, tomorrow and the day after.
            for (int g = 0; g < 3; g++) {
                Calendar gun = Calendar.getInstance(); gun.add(Calendar.DATE, g);
                int[] v = Ayar.vakitler(c, gun);
                for (int i = 0; i < 6; i++) {
                    Calendar vc = (Calendar) gun.clone();
                    vc.set(Calendar.HOUR_OF_DAY, v[i] / 60);
                    vc.set(Calendar.MINUTE, v[i] % 60);
                    vc.set(Calendar.SECOND, 0); vc.set(Calendar.MILLISECOND, 0);
                    long zaman = vc.getTimeInMillis();

                    // widget yenilemesi için en yakın vakit
                    if (zaman > suan + 1000 && zaman < enYakin) enYakin = zaman;

                    JSONObject kayit = vb.getJSONObject(i);
                    // The comparison is strict, so on a tie the candidate checked first wins.
                    // Within a day, prayer times are checked before reminders, so a reminder at
                    // the same minute as a prayer time loses.
                    if (kayit.optBoolean("acik") && zaman > suan + 1000 && zaman < enYakinOlay) {
                        enYakinOlay = zaman; ne = "vakit"; no = i;
                    }
                    int once = kayit.optInt("once");
                    if (once > 0) {
                        // For example, once=15 before 05:30 gives 05:15. The 60000L multiplier
                        // keeps the product in long.
                        long t = zaman - once * 60000L;
                        if (t > suan + 1000 && t < enYakinOlay) { enYakinOlay = t; ne = "once"; no = i; }
                    }
                }

                // hatırlatmalar
                JSONArray h;
                // The reminder list is re-read for each day, and an unparsable value acts as an
                // empty list.
                try { h = new JSONArray(Ayar.oku(c, "hatirlatmalar")); }
                catch (Exception e) { h = new JSONArray(); }
                // DAY_OF_WEEK runs 1..7 starting at Sunday, so hv is 0..6 with Sunday as 0.
                int hv = gun.get(Calendar.DAY_OF_WEEK) - 1;
                for (int i = 0; i < h.length(); i++) {
                    JSONObject kayit = h.getJSONObject(i);
                    if (!kayit.optBoolean("acik")) continue;
                    JSONArray gunler = kayit.optJSONArray("gunler");
                    // A missing or empty "gunler" list means the reminder applies every day.
                    boolean olur = gunler == null || gunler.length() == 0;
                    if (gunler != null) for (int j = 0; j < gunler.length(); j++) if (gunler.optInt(j) == hv) olur = true;
                    if (!olur) continue;

                    int dk;
                    if (kayit.optString("tur").equals("vakit")) {
                        // A "vakit" reminder clamps its index to 0..5 and adds "fark" minutes:
                        // 1230 with fark -30 gives 1200, which is 20:00.
                        int vi = Math.max(0, Math.min(5, kayit.optInt("vakit")));
                        dk = v[vi] + kayit.optInt("fark");
                    } else {
                        String[] s = kayit.optString("saat", "09:00").split(":");
                        // Other kinds read "saat" as HH:mm, defaulting to 09:00. A non-numeric
                        // part throws, and the outer catch then ends the whole scheduling run.
                        dk = Integer.parseInt(s[0]) * 60 + Integer.parseInt(s[1]);
                    }
                    // Offsets that land before midnight or past the day's end are skipped rather
                    // than moved to another day.
                    if (dk < 0 || dk >= 1440) continue;
                    Calendar hc = (Calendar) gun.clone();
                    hc.set(Calendar.HOUR_OF_DAY, dk / 60);
                    hc.set(Calendar.MINUTE, dk % 60);
                    hc.set(Calendar.SECOND, 0); hc.set(Calendar.MILLISECOND, 0);
                    if (hc.getTimeInMillis() > suan + 1000 && hc.getTimeInMillis() < enYakinOlay) {
                        enYakinOlay = hc.getTimeInMillis(); ne = "h:" + kayit.optString("id"); no = -1;
                    }
                }
            }

            // The fixed request code 1 with FLAG_UPDATE_CURRENT gives the same PendingIntent each
            // run with fresh extras. Cancelling first keeps one event alarm, and when nothing was
            // found the alarm stays cancelled.
            PendingIntent pi = PendingIntent.getBroadcast(c, 1,
                    new Intent(c, Alici.class).setAction("HV_ALARM").putExtra("tur", ne).putExtra("i", no).putExtra("zaman", enYakinOlay),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.cancel(pi);
            if (ne != null) kur(c, am, enYakinOlay, pi);

            // widget yenilemesi: en yakın vakitte ya da gece yarısından hemen sonra
            Calendar y = Calendar.getInstance(); y.add(Calendar.DATE, 1);
            y.set(Calendar.HOUR_OF_DAY, 0); y.set(Calendar.MINUTE, 0);
            y.set(Calendar.SECOND, 5);
            // The refresh fires at the next prayer time or at 00:00:05 tomorrow, whichever is
            // earlier. The 1500 ms added below puts it after that time has passed, so siradaki's
            // strictly-later test moves on to the following time.
            long yenileme = Math.min(enYakin, y.getTimeInMillis());
            PendingIntent wp = PendingIntent.getBroadcast(c, 2,
                    new Intent(c, Alici.class).setAction("HV_WIDGET"),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.cancel(wp);
            if (Widget.varMi(c)) kur(c, am, yenileme + 1500, wp);
        } catch (Exception ignored) { }
    }

    static boolean exactVar(Context c) {
        // Below API 31, exact alarms are assumed allowed.
        if (Build.VERSION.SDK_INT < 31) return true;
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        return am != null && am.canScheduleExactAlarms();
    }

    static void kur(Context c, AlarmManager am, long t, PendingIntent pi) {
        // Without exact-alarm permission, the inexact setAndAllowWhileIdle is used, which may fire
        // later than t. Both calls wake the device.
        if (exactVar(c)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi);
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi);
    }
}
