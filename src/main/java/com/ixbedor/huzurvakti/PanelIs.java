package com.ixbedor.huzurvakti;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/** Panel sunucusunu arka planda yoklar, içeriği önbelleğe alır. */
public class PanelIs extends JobService {

    static final int IS = 41;
    public static final String ADRES = "https://api.example/huzur/api/icerik";

    /** Periyodik panel yoklamasını (ağ gerektirir, kalıcı) henüz kurulmadıysa kurar. */
    public static void kur(Context c) {
        try {
            // Any failure, including a missing scheduler service, silently leaves the job
            // unscheduled.
            android.app.job.JobScheduler js = (android.app.job.JobScheduler)
                    c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            // Scheduling the same ID again would replace the pending job and restart its six-hour
            // period, so an existing job is left alone.
            for (android.app.job.JobInfo j : js.getAllPendingJobs()) {
                if (j.getId() == IS) return;
            }
            js.schedule(new android.app.job.JobInfo.Builder(IS,
                    new android.content.ComponentName(c, PanelIs.class))
                    .setRequiredNetworkType(android.app.job.JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(21600000L) // 6 saat
                    .setPersisted(true)
                    .build());
        } catch (Exception ignored) {}
    }

    /** Anonim cihaz kimliği (ilk çağrıda üretilip saklanır). */
    static String kimlik(Context c) {
        String k = Ayar.oku(c, "kimlik");
        // An empty stored value makes a new random UUID, which is saved, so later calls return the
        // same value.
        if (k.length() == 0) { k = java.util.UUID.randomUUID().toString(); Ayar.yaz(c, "kimlik", k); }
        return k;
    }

    /** Arka planda çağrılır. Başarıda gelen içeriği, aksi halde null döndürür. */
    public static String cek(Context c) {
        java.net.HttpURLConnection con = null;
        try {
            int s = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
            // Sends the app version code and the device ID as query parameters.
            con = (java.net.HttpURLConnection) new java.net.URL(ADRES
                    + "?s=" + s + "&k=" + kimlik(c)).openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(15000);
            con.setRequestProperty("User-Agent", "HuzurVakti/" + s);
            // Any status other than 200 returns null and leaves the cached panel untouched.
            if (con.getResponseCode() != 200) return null;
            java.io.InputStream in = con.getInputStream();
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) > 0) bos.write(b, 0, n);
            String gelen = bos.toString("UTF-8");
            // Parsing happens before anything is stored, so a body that is not valid JSON throws
            // and keeps the previous cache.
            JSONObject nesne = new JSONObject(gelen); // geçerli JSON mu?
            Ayar.yaz(c, "panel", gelen);
            Ayar.yaz(c, "panelZaman", String.valueOf(System.currentTimeMillis()));
            duyuruBildir(c, nesne);     // "bildirim" işaretli yeni duyurular için bildirim düşür
            // Rescheduling and widget refresh run only after the new content is saved, so they see
            // the fresh cache.
            Zamanlayici.zamanla(c);
            Widget.guncelleHepsi(c);    // açık widget(lar) yeniden çizilsin
            return gelen;
        } catch (Exception e) {
            // Any error, whether network, parsing or storage, ends in null.
            return null;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    /**
     * Panelde yeni ve "bildirim" işaretli bir duyuru varsa bildirim düşürür.
     * İlk çekimde (kayıtlı son duyuru yoksa) bildirim göstermez, yalnızca en büyük kimliği kaydeder.
     */
    static void duyuruBildir(Context c, JSONObject nesne) {
        try {
            JSONArray duyurular = nesne.optJSONArray("duyurular");
            if (duyurular == null) return;
            long son = 0;
            // A missing or unparsable stored value leaves son at 0, which marks the first fetch.
            try { son = Long.parseLong(Ayar.oku(c, "sonDuyuru")); }
            catch (Exception ignored) {}
            long enBuyuk = son;
            for (int i = 0; i < duyurular.length(); i++) {
                JSONObject d = duyurular.getJSONObject(i);
                long id = d.optLong("id");
                // Announcements at or below the last seen ID are skipped, so each one notifies at
                // most once. The -1 stored after an empty first fetch still skips ID 0.
                if (id <= Math.max(son, 0)) continue;
                enBuyuk = Math.max(enBuyuk, id);
                // On the first fetch the highest ID is still tracked, but nothing is shown.
                if (!d.optBoolean("bildirim") || son == 0) continue;
                Notification.Builder b = Zamanlayici.kurucu(c, Zamanlayici.kanal(c, "duyuru"))
                        .setContentTitle(d.optString("baslik"))
                        .setContentText(d.optString("metin"))
                        .setStyle(new Notification.BigTextStyle().bigText(d.optString("metin")))
                        .setContentIntent(Zamanlayici.acmaNiyeti(c, "duyuru"));
                ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
                        .notify(Zamanlayici.BILDIRIM_DUYURU + (int) (id % 50), b.build());
            }
            // A first fetch with no announcements stores -1: it ends first-fetch mode and still
            // lets an announcement numbered 1 notify.
            if (enBuyuk > son || son == 0) Ayar.yaz(c, "sonDuyuru", String.valueOf(enBuyuk > 0 ? enBuyuk : -1));
        } catch (Exception ignored) {}
    }

    @Override public boolean onStartJob(final JobParameters params) {
        // onStartJob runs on the main thread, so the network call moves to its own thread.
        new Thread(new Runnable() { @Override public void run() {
            cek(PanelIs.this);
            // false means the job is not rescheduled with backoff, even if cek returned null.
            jobFinished(params, false);
        }}).start();
        // true keeps the job open until jobFinished is called.
        return true;
    }
    /**
     * Asks for a reschedule if the system stops the job; the worker thread is not interrupted
     * here.
     */
    @Override public boolean onStopJob(JobParameters params) { return true; }
}
