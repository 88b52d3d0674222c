package com.ixbedor.huzurvakti;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Alarm ve açılış alıcısı. Zamanı gelen bildirimi gösterir, alarmları yeniden
 *  kurar; "sustur" eylemi yalnız vakit bildirimini kapatır. */
public class Alici extends BroadcastReceiver {

    @Override
    public void onReceive(Context c, Intent niyet) {
        // A missing action becomes "", so the comparisons below never fail and the event still
        // reaches rescheduling.
        String eylem = niyet.getAction() == null ? "" : niyet.getAction();

        if (eylem.equals("HV_SUSTUR")) {
            ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(Zamanlayici.BILDIRIM_VAKIT);
            // Returns early: silencing cancels only the time notification and leaves alarms and widgets
            // as they are.
            return;
        } else if (eylem.equals("HV_ALARM")) {
            String tur = niyet.getStringExtra("tur");
            int i = niyet.getIntExtra("i", -1);
            // A missing time counts as now, so such an alarm is never treated as late.
            long zaman = niyet.getLongExtra("zaman", System.currentTimeMillis());
            // Çok gecikmiş (>20 dk) bildirim gösterme; doğrudan yeniden planla
            if (tur != null && System.currentTimeMillis() - zaman < 20 * 60 * 1000L) {
                if (tur.equals("vakit") || tur.equals("once")) {
                    Zamanlayici.bildir(c, tur, i, zaman);
                } else if (tur.startsWith("h:")) {
                    // The "h:" prefix is stripped, so "h:abc" passes "abc".
                    Zamanlayici.hatirlat(c, tur.substring(2));
                }
            }
        }
        // Her olaydan sonra alarmları yeniden planla ve widget'ları güncelle
        Zamanlayici.zamanla(c);
        Widget.guncelleHepsi(c);
        // The panel job is set up again only after a reboot or an app update, not on every alarm.
        if (eylem.equals(Intent.ACTION_BOOT_COMPLETED)
                || eylem.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            PanelIs.kur(c);
        }
    }
}
