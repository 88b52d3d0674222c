/*
 * Draws the large and small home-screen widgets from the day's six times, which are minutes since
 * midnight. onUpdate redraws every placed instance through guncelleHepsi and then calls
 * Zamanlayici.zamanla. guncelleHepsi reads today's times from Ayar.vakitler and uses siradaki to
 * find the next time and how far off it is. It then fills RemoteViews with a countdown chronometer
 * and the next time highlighted. varMi lets the scheduler skip the refresh alarm when no instance
 * of either widget class is placed.
 */
package com.ixbedor.huzurvakti;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * WidgetKucuk extends this class, so both providers share these methods and are told apart only by
 * their ComponentName.
 */
public class Widget extends AppWidgetProvider {

    /** Büyük widget hücreleri: her vakit için {ad, saat} (İMSAK … YATSI) */
    static final int[][] HUCRE = {
            {R.id.v0a, R.id.v0s}, {R.id.v1a, R.id.v1s}, {R.id.v2a, R.id.v2s},
            {R.id.v3a, R.id.v3s}, {R.id.v4a, R.id.v4s}, {R.id.v5a, R.id.v5s},
    };

    /**
     * All placed instances are redrawn, not only the given ids, and alarms are rescheduled so a
     * refresh alarm exists once a widget is shown.
     */
    @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        guncelleHepsi(c);
        Zamanlayici.zamanla(c);
    }

    /**
     * Scheduling here matters because varMi is now true, so zamanla sets the widget refresh alarm.
     */
    @Override public void onEnabled(Context c) { Zamanlayici.zamanla(c); }

    /**
     * The large and small instance counts are summed, so one placed instance of either class is
     * enough.
     */
    static boolean varMi(Context c) {
        AppWidgetManager m = AppWidgetManager.getInstance(c);
        return m.getAppWidgetIds(new ComponentName(c, Widget.class)).length
                + m.getAppWidgetIds(new ComponentName(c, WidgetKucuk.class)).length > 0;
    }

    /**
     * Şu andan sonraki ilk vakit.
     * @return {index, kalanMs, vaktinSaatDakikasi}
     */
    static long[] siradaki(Context c, int[] bugun) {
        long simdi = Calendar.getInstance().getTimeInMillis();
        // Today uses the passed array and tomorrow is read fresh, and the first time strictly
        // after now wins. With 1125 minutes, for example, the time is set to 18:45:00.000. If
        // nothing later is found in either day, {0, 0, 0} is returned, meaning index 0 with no
        // time left.
        for (int gun = 0; gun < 2; gun++) {
            Calendar gc = Calendar.getInstance();
            gc.add(Calendar.DATE, gun);
            int[] v = gun == 0 ? bugun : Ayar.vakitler(c, gc);
            for (int i = 0; i < 6; i++) {
                Calendar vc = (Calendar) gc.clone();
                vc.set(Calendar.HOUR_OF_DAY, v[i] / 60);
                vc.set(Calendar.MINUTE, v[i] % 60);
                vc.set(Calendar.SECOND, 0);
                vc.set(Calendar.MILLISECOND, 0);
                if (vc.getTimeInMillis() > simdi)
                    return new long[]{i, vc.getTimeInMillis() - simdi, v[i]};
            }
        }
        return new long[]{0, 0, 0};
    }

    /**
     * Bütün widget'ları güncelle. Herhangi bir hata olursa sessizce yutulur.
     */
    public static void guncelleHepsi(Context c) {
        try {
            AppWidgetManager m = AppWidgetManager.getInstance(c);
            int[] buyuk = m.getAppWidgetIds(new ComponentName(c, Widget.class));
            int[] kucuk = m.getAppWidgetIds(new ComponentName(c, WidgetKucuk.class));
            // With no instances placed, the time computation is skipped.
            if (buyuk.length + kucuk.length == 0) return;

            int[] v = Ayar.vakitler(c, Calendar.getInstance());
            long[] sonraki = siradaki(c, v);
            int no = (int) sonraki[0];
            // The chronometer counts against elapsedRealtime, so the remaining ms is added to that
            // clock. For 90 minutes left, the base is now plus 5,400,000 and the countdown reaches
            // zero at the next time.
            long hedef = SystemClock.elapsedRealtime() + sonraki[1];

            PendingIntent git = PendingIntent.getActivity(c, 11,
                    new Intent(c, Ana.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            String tarih = new SimpleDateFormat("d MMMM EEEE", new Locale("tr", "TR"))
                    .format(Calendar.getInstance().getTime());
            // A suffix is chosen per index: 1 gets "'e", 2 and 3 get "'ye", 4 gets "'a", 5 gets
            // "'ya", and 0 falls to "'a".
            String durum = Vakit.AD[no]
                    + (no == 1 ? "'e" : (no == 4 ? "'a" : (no == 3 || no == 2 ? "'ye" : (no == 5 ? "'ya" : "'a"))))
                    + " kalan";

            for (int id : buyuk) {
                RemoteViews r = new RemoteViews(c.getPackageName(), R.layout.widget_buyuk);
                r.setTextViewText(R.id.wYer, Ayar.yerAdi(c));
                r.setTextViewText(R.id.wTarih, tarih);
                r.setTextViewText(R.id.wSira, durum);
                r.setChronometer(R.id.wGeri, hedef, null, true);
                r.setChronometerCountDown(R.id.wGeri, true);
                for (int i = 0; i < 6; i++) {
                    r.setTextViewText(HUCRE[i][0], Vakit.AD[i]);
                    r.setTextViewText(HUCRE[i][1], Vakit.hm(v[i]));
                    // The next time's name and time are drawn in 0xFFFFD27A. Other names get
                    // translucent white and other times opaque white.
                    r.setTextColor(HUCRE[i][0], i == no ? 0xFFFFD27A : 0xCCFFFFFF);
                    r.setTextColor(HUCRE[i][1], i == no ? 0xFFFFD27A : 0xFFFFFFFF);
                }
                r.setOnClickPendingIntent(R.id.wKok, git);
                m.updateAppWidget(id, r);
            }
            for (int id : kucuk) {
                RemoteViews r = new RemoteViews(c.getPackageName(), R.layout.widget_kucuk);
                r.setTextViewText(R.id.kYer, Ayar.yerAdi(c));
                // The small widget shows only the next time's name and its time, taken from
                // sonraki[2].
                r.setTextViewText(R.id.kSira, Vakit.AD[no] + " " + Vakit.hm((int) sonraki[2]));
                r.setChronometer(R.id.kGeri, hedef, null, true);
                r.setChronometerCountDown(R.id.kGeri, true);
                r.setOnClickPendingIntent(R.id.kKok, git);
                m.updateAppWidget(id, r);
            }
        } catch (Exception ignored) { /* widget güncellenemezse uygulama çalışmaya devam etsin */ }
    }
}
