/*
 * Tests the app's alarms, notifications, reminders and widgets under Robolectric by moving the JVM
 * default time zone so that the real clock reads a chosen minute of the local day. Each test
 * builds an Uygulama through ogle, reads the day's six times with VakitTest.gun, then inspects the
 * shadow AlarmManager, NotificationManager, JobScheduler and AppWidgetManager. A broadcast is
 * delivered by handing the intent saved in a scheduled alarm's PendingIntent straight to
 * Alici.onReceive. saat must run before anything reads the zone, and bitir undoes it after every
 * test.
 */
package com.ixbedor.huzurvakti;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Jobs 6 to 9: notifications, scheduling, reminders and widgets, at a chosen hour of the device's day. */
@RunWith(RobolectricTestRunner.class)
public class ZamanlayiciTest {

    /**
     * Passing null makes TimeZone fall back to the system zone, so the shifted zone from saat does
     * not leak into later tests.
     */
    @After public void bitir() { TimeZone.setDefault(null); }

    /** Puts the device in a zone whose clock now reads minute dk of the day. */
    static void saat(int dk) {
        // f is the zone offset that makes local time equal dk minutes past midnight; floorMod
        // strips whole days from the epoch value. For example, if UTC reads 10:00 and dk is 720, f
        // is +2 h and local time reads 12:00.
        long gun = 86400000L, f = Math.floorMod(dk * 60000L - System.currentTimeMillis(), gun);
        // Offsets over half a day are turned negative, so the zone stays within ±12 h and the int
        // cast cannot overflow; an f of 20 h becomes −4 h, which gives the same local clock.
        TimeZone.setDefault(new SimpleTimeZone((int) (f > gun / 2 ? f - gun : f), "Yerel"));
    }

    /** Minute dk, g days from today. */
    static long an(int g, int dk) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, g);
        // Calendar works in the zone set by saat and is lenient, so minute values outside 0..1439
        // roll into the next or previous day.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 0, dk, 0);
        // set with hour, minute and second keeps the current milliseconds, so they are cleared
        // here to match exact alarm trigger times.
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Returns the first scheduled alarm whose saved intent has this action, or null if none does;
     * widgetAlarmiVeAcilis relies on the null.
     */
    static ScheduledAlarm alarm(Uygulama u, String eylem) {
        for (ScheduledAlarm a : shadowOf((AlarmManager) u.ana.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (eylem.equals(niyet(a).getAction())) return a;
        return null;
    }

    static Intent niyet(ScheduledAlarm a) { return shadowOf(a.operation).getSavedIntent(); }

    static Notification bildirim(Uygulama u, int id) {
        return shadowOf((NotificationManager) u.ana.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The system delivering a broadcast to Alici. */
    static void al(Uygulama u, Intent i) { new Alici().onReceive(u.ana, i); }

    /**
     * The clock is set before Uygulama is built, so the scheduling done at launch already sees
     * noon.
     */
    static Uygulama ogle() { saat(12 * 60); return new Uygulama(); }

    static String yazi(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** Job 6: at noon the launch sets today's öğle alarm; delivered, it shows its notification. */
    @Test public void vakitBildirimi() throws Exception {
        Uygulama u = ogle();
        // Index 2 of the returned row is öğle's minute of the day, in Vakit.AD order.
        int[] v = VakitTest.gun(u, "{}");
        ScheduledAlarm a = alarm(u, "HV_ALARM");
        assertEquals(an(0, v[2]), a.triggerAtTime);
        al(u, niyet(a));
        Notification n = bildirim(u, 100);
        assertEquals("Öğle vakti | Öğle namazı vakti girdi · " + Vakit.hm(v[2]) + " · İstanbul", yazi(n));
        assertEquals("ezan_guzel", n.getChannelId());
        assertEquals("Sesi kapat", n.actions[0].title);
    }

    /** Warning and Ramadan texts, channels, tekrar, bildirimDene(9), a late alarm. */
    @Test public void bildirimKurallari() throws Exception {
        Uygulama u = ogle();
        int[] v = VakitTest.gun(u, "{}");
        // Copies the real alarm intent and overrides tur and i to fake an imsak warning without
        // scheduling one.
        Intent i = new Intent(niyet(alarm(u, "HV_ALARM"))).putExtra("tur", "once").putExtra("i", 0);
        al(u, i);
        Notification n = bildirim(u, 100);
        assertEquals("İmsak vaktine 30 dk kaldı | İmsak " + Vakit.hm(v[0]) + " · İstanbul", yazi(n));
        assertEquals("bildirim", n.getChannelId());
        assertEquals(0, n.flags & Notification.FLAG_INSISTENT);
        String bugun = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // A Ramadan range that starts and ends today marks today as Ramadan, which switches the
        // warning to sahur wording.
        u.hv.ayarYaz("ramazan", "{bas:'" + bugun + "',bit:'" + bugun + "'}");
        al(u, i);
        assertEquals("Sahur vakti · imsaka 30 dk | İmsak " + Vakit.hm(v[0]) + " · İstanbul", yazi(bildirim(u, 100)));
        al(u, i.putExtra("tur", "vakit").putExtra("i", 4));
        assertEquals("İftar vakti | Allah kabul etsin · Akşam " + Vakit.hm(v[4]) + " · İstanbul", yazi(bildirim(u, 100)));
        // One object per time; only yatsı (index 5) is enabled, on the silent channel with tekrar.
        u.hv.ayarYaz("bildirim", "{v:[{},{},{},{},{},{acik:true,ses:'sessiz',tekrar:true}]}");
        u.hv.bildirimDene(9);
        n = bildirim(u, 100);
        assertEquals("Yatsı vakti | Yatsı namazı vakti girdi · " + Vakit.hm(v[5]) + " · İstanbul", yazi(n));
        assertEquals("sessiz", n.getChannelId());
        assertNull(n.actions);
        assertNotEquals(0, n.flags & Notification.FLAG_INSISTENT);
        // An alarm that arrives 21 minutes late posts nothing new, since notification 100 is the
        // same object. The next alarm is today's yatsı, the only enabled time.
        al(u, i.putExtra("zaman", System.currentTimeMillis() - 21 * 60000));
        assertSame(n, bildirim(u, 100));
        assertEquals(an(0, v[5]), alarm(u, "HV_ALARM").triggerAtTime);
    }

    /** Job 7: the one alarm is the earliest time, warning or reminder over three days. */
    @Test public void zamanla() throws Exception {
        Uygulama u = ogle();
        int[] v = VakitTest.gun(u, "{}");
        u.hv.ayarYaz("bildirim", "{v:[{},{},{acik:true,once:30},{},{},{}]}");
        u.hv.zamanla();
        Intent i = niyet(alarm(u, "HV_ALARM"));
        // With only öğle's 30-minute warning enabled, the single alarm carries tur once, index 2,
        // and öğle minus 30 minutes.
        assertEquals("once 2 " + an(0, v[2] - 30), i.getStringExtra("tur") + " " + i.getIntExtra("i", 9) + " " + i.getLongExtra("zaman", 0));
        u.hv.ayarYaz("hatirlatmalar", "[{id:'a',acik:true,tur:'saat',saat:'12:10'}]");
        u.hv.zamanla();
        // 12:10 is 12 × 60 + 10 = 730 minutes, earlier than the öğle warning, so the reminder
        // takes the one alarm.
        assertEquals(an(0, 730), alarm(u, "HV_ALARM").triggerAtTime);
        u.hv.ayarYaz("bildirim", "{v:[{},{},{},{},{},{}]}");
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so (d + 1) % 7 is the day after tomorrow counted
        // from Sunday as 0. On a Monday, d is 2, which gives 3 (Wednesday).
        int g = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 1) % 7;
        u.hv.ayarYaz("hatirlatmalar", "[{id:'a',acik:true,tur:'saat',saat:'08:00',gunler:[" + g + "]}]");
        u.hv.zamanla();
        assertEquals(an(2, 480), alarm(u, "HV_ALARM").triggerAtTime);
    }

    /** Widget refresh alarm only with a widget; boot and update set the panel job again. */
    @Test public void widgetAlarmiVeAcilis() throws Exception {
        Uygulama u = ogle();
        int[] v = VakitTest.gun(u, "{}");
        assertNull(alarm(u, "HV_WIDGET"));
        shadowOf(AppWidgetManager.getInstance(u.ana)).createWidget(WidgetKucuk.class, R.layout.widget_kucuk);
        // The widget refresh alarm is set for 1.5 s after öğle, and only once a widget exists.
        assertEquals(an(0, v[2]) + 1500, alarm(u, "HV_WIDGET").triggerAtTime);
        saat(23 * 60 + 50);
        u.hv.zamanla();
        // At 23:50 the refresh moves to about 6.5 s after the next midnight, within 999 ms.
        assertEquals(an(1, 0) + 6500, alarm(u, "HV_WIDGET").triggerAtTime, 999);
        JobScheduler js = (JobScheduler) u.ana.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (String e : new String[]{"HV_WIDGET", Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            // The panel job is cancelled before each delivery, so a pending job can only come from
            // that broadcast; HV_WIDGET must not set it.
            js.cancel(PanelIs.IS);
            al(u, new Intent(e));
            assertEquals(e, !e.equals("HV_WIDGET"), js.getPendingJob(PanelIs.IS) != null);
        }
    }

    /** Job 8: a reminder fires with its hatirlatmaMetni wording and page; "Sesi kapat" cancels only 100. */
    @Test public void hatirlatma() throws Exception {
        Uygulama u = ogle();
        // DAY_OF_WEEK − 1 is today counted from Sunday as 0, so the reminder falls today.
        int g = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        u.hv.ayarYaz("hatirlatmalar", "[{id:'c',acik:true,tur:'saat',saat:'12:10',gunler:[" + g + "],baslik:'Cuma',metin:'Kehf',sayfa:'kuran'}]");
        // The stored text for id c replaces the title, and the reminder keeps its own Kehf text,
        // as the assertion below shows.
        u.hv.ayarYaz("hatirlatmaMetni", "{c:{baslik:'Cuma günü',metin:''}}");
        u.hv.zamanla();
        ScheduledAlarm a = alarm(u, "HV_ALARM");
        assertEquals(an(0, 730), a.triggerAtTime);
        al(u, niyet(a));
        // The reminder's id is 300 plus the low six bits of its id's hash; "c".hashCode() is 99,
        // and 99 & 63 is 35, giving 335.
        int id = 300 + ("c".hashCode() & 0x3f);
        Notification n = bildirim(u, id);
        assertEquals("Cuma günü | Kehf", yazi(n));
        assertEquals("kuran", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("sayfa"));
        // Posts a time notification under 100; its first action, Sesi kapat, is delivered next and
        // clears 100 but leaves the reminder.
        u.hv.bildirimDene(2);
        al(u, shadowOf(bildirim(u, 100).actions[0].actionIntent).getSavedIntent());
        assertNull(bildirim(u, 100));
        assertNotNull(bildirim(u, id));
    }

    /** A vakit+fark reminder on another weekday; one pushed out of its day is dropped. */
    @Test public void hatirlatmaKurallari() throws Exception {
        Uygulama u = ogle();
        // With n:2, gun returns the last of two rows, which is tomorrow's times.
        int[] yarin = VakitTest.gun(u, "{n:2}");
        // DAY_OF_WEEK % 7 is tomorrow counted from Sunday as 0; Saturday's 7 becomes 0.
        int g = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7;
        u.hv.ayarYaz("bildirim", "{v:[{},{},{},{},{},{}]}");
        // Reminder d lies 1440 minutes before imsak, which puts it on the previous day, so it is
        // dropped and only reminder v sets the alarm.
        u.hv.ayarYaz("hatirlatmalar", "[{id:'v',acik:true,tur:'vakit',vakit:2,fark:-20,gunler:[" + g + "]},"
                + "{id:'d',acik:true,tur:'vakit',vakit:0,fark:-1440}]");
        u.hv.zamanla();
        Intent i = niyet(alarm(u, "HV_ALARM"));
        assertEquals("h:v " + an(1, yarin[2] - 20), i.getStringExtra("tur") + " " + i.getLongExtra("zaman", 0));
    }

    static String yazi(View w, int id) { return ((TextView) w.findViewById(id)).getText().toString(); }

    static void geri(View w, int id, long hedef) {
        Chronometer c = w.findViewById(id);
        assertTrue(c.isCountDown());
        // The Chronometer base is in elapsedRealtime, so base minus elapsedRealtime is the time
        // left, compared to the target within 2 s.
        assertEquals(hedef - System.currentTimeMillis(), c.getBase() - SystemClock.elapsedRealtime(), 2000);
    }

    /** Job 9: at noon both sizes show place, date, times, öğle highlighted with a countdown. */
    @Test public void widget() throws Exception {
        Uygulama u = ogle();
        u.hv.ayarYaz("konum", "{a:39.9334,o:32.8597,ad:'Ankara'}");
        ShadowAppWidgetManager m = shadowOf(AppWidgetManager.getInstance(u.ana));
        View b = m.getViewFor(m.createWidget(Widget.class, R.layout.widget_buyuk));
        View k = m.getViewFor(m.createWidget(WidgetKucuk.class, R.layout.widget_kucuk));
        int[] v = VakitTest.gun(u, "{}");
        assertEquals("Ankara " + new SimpleDateFormat("d MMMM EEEE", new Locale("tr")).format(new Date()) + " Öğle'ye kalan",
                yazi(b, R.id.wYer) + " " + yazi(b, R.id.wTarih) + " " + yazi(b, R.id.wSira));
        for (int i = 0; i < 6; i++) {
            TextView s = b.findViewById(Widget.HUCRE[i][1]);
            // Each cell's time is checked, and the highlight colour 0xFFFFD27A is expected only on
            // öğle.
            assertEquals(Vakit.AD[i] + " " + Vakit.hm(v[i]) + " " + (i == 2), yazi(b, Widget.HUCRE[i][0]) + " " + s.getText()
                    + " " + (s.getCurrentTextColor() == 0xFFFFD27A));
        }
        geri(b, R.id.wGeri, an(0, v[2]));
        assertEquals("Ankara Öğle " + Vakit.hm(v[2]), yazi(k, R.id.kYer) + " " + yazi(k, R.id.kSira));
    }

    /** Each suffix; after yatsı the next is tomorrow's İmsak. */
    @Test public void siradaki() throws Exception {
        Uygulama u = ogle();
        ShadowAppWidgetManager m = shadowOf(AppWidgetManager.getInstance(u.ana));
        int b = m.createWidget(Widget.class, R.layout.widget_buyuk), k = m.createWidget(WidgetKucuk.class, R.layout.widget_kucuk);
        int[] v = VakitTest.gun(u, "{}");
        String[] ek = {"İmsak'a", "Güneş'e", "Öğle'ye", "İkindi'ye", "Akşam'a", "Yatsı'ya"};
        for (int i = 0; i < 6; i++) {
            // Ten minutes before each time makes that time the next one.
            saat(v[i] - 10);
            u.hv.widgetGuncelle();
            assertEquals(ek[i] + " kalan", yazi(m.getViewFor(b), R.id.wSira));
        }
        // At 23:58, after yatsı, the next time must be tomorrow's imsak.
        saat(23 * 60 + 58);
        u.hv.widgetGuncelle();
        int[] yarin = VakitTest.gun(u, "{n:2}");
        assertEquals("İmsak'a kalan", yazi(m.getViewFor(b), R.id.wSira));
        assertEquals("İmsak " + Vakit.hm(yarin[0]), yazi(m.getViewFor(k), R.id.kSira));
        geri(m.getViewFor(k), R.id.kGeri, an(1, yarin[0]));
    }
}
