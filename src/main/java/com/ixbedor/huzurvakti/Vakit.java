/*
 * Computes the six daily prayer times, the qibla bearing and the great-circle distance to the
 * Kaaba from a latitude and longitude. gun turns a calendar date and time-zone ID into a UTC
 * offset and calls hesapla. hesapla stores the day's Julian date and latitude in static fields and
 * refines every time over two passes using gunes, ogle, aciZaman and ikindi. It then caps imsak
 * and yatsı at high latitudes and converts the results to clock minutes with the chosen Yontem's
 * offsets and rounding. Results are minutes after midnight in AD/KOD order, and hm formats them.
 */
package com.ixbedor.huzurvakti;

/**
 * Namaz vakitleri, kıble yönü ve Kâbe uzaklığı hesabı.
 */
public final class Vakit {

    /**
     * Index order matches hesapla's output and Yontem.temkin, from 0 for imsak to 5 for yatsı.
     */
    public static final String[] AD = {"İmsak", "Güneş", "Öğle", "İkindi", "Akşam", "Yatsı"};
    public static final String[] KOD = {"imsak", "gunes", "ogle", "ikindi", "aksam", "yatsi"};

    /**
     * For ummulkura and katar, yatsi is 0 and yatsiDk is 90, so yatsı falls 90 minutes after
     * sunset. Only tahran sets aksamAci.
     */
    public static final class Yontem {
        public final String kod, ad;
        final double imsak, yatsi;      // güneşin altındaki düşme açısı (derece)
        final int yatsiDk;              // >0 ise yatsı açı yerine güneş batışından bu kadar sonra (dk)
        final double aksamAci;          // >0 ise akşam güneş batışı yerine bu açıyla hesaplanır
        final double[] temkin;          // [imsak,güneş,öğle,ikindi,akşam,yatsı] ± dk
        final boolean diyanet;          // güneş dışındaki vakitleri yukarı yuvarla
        Yontem(String k, String a, double im, double ya, int yd, double ak, double[] t, boolean d) {
            kod = k; ad = a; imsak = im; yatsi = ya; yatsiDk = yd; aksamAci = ak; temkin = t; diyanet = d;
        }
    }
    static final double[] SIFIR = {0, 0, 0, 0, 0, 0};

    /** Desteklenen hesap yöntemleri. */
    public static final Yontem[] YONTEMLER = {
        new Yontem("diyanet", "Diyanet yöntemi (Türkiye)", 18.0, 17,  0,    0,  new double[]{0,-7,5,4,7,0}, true),
        new Yontem("mwl",     "Dünya İslam Birliği (MWL)",   18.0, 17,  0,    0,  SIFIR,                      false),
        new Yontem("isna",    "Kuzey Amerika (ISNA)",        15.0, 15,  0,    0,  SIFIR,                      false),
        new Yontem("misir",   "Mısır Genel Araştırma Kurumu",19.5, 17.5,0,    0,  SIFIR,                      false),
        new Yontem("ummulkura","Ümmül Kurâ (Mekke)",         18.5, 0,  90,    0,  SIFIR,                      false),
        new Yontem("karaci",  "Karaçi İslami İlimler Üniversitesi", 18, 18, 0, 0, SIFIR,                     false),
        new Yontem("kuveyt",  "Kuveyt",                      18.0, 17.5, 0,   0,  SIFIR,                      false),
        new Yontem("katar",   "Katar",                       18.0, 0,   90,   0,  SIFIR,                      false),
        new Yontem("singapur","Singapur / Malezya",          20.0, 18,   0,   0,  SIFIR,                      false),
        new Yontem("fransa",  "Fransa (UOIF)",               12,   12,   0,   0,  SIFIR,                     false),
        new Yontem("rusya",   "Rusya Müslümanları",          16,   15,   0,   0,  SIFIR,                     false),
        new Yontem("tahran",  "Tahran Jeofizik Enstitüsü",   17.7, 14,   0,  4.5, SIFIR,                     false)
    };

    /**
     * An unknown or null code falls back to the first entry.
     */
    public static Yontem yontem(String kod) {
        for (Yontem y : YONTEMLER) if (y.kod.equals(kod)) return y;
        return YONTEMLER[0]; // diyanet
    }

    private Vakit() {}

    // derece tabanlı trigonometri
    static double sin(double d) { return Math.sin(Math.toRadians(d)); }
    static double cos(double d) { return Math.cos(Math.toRadians(d)); }
    static double tan(double d) { return Math.tan(Math.toRadians(d)); }
    static double asin(double v) { return Math.toDegrees(Math.asin(v)); }
    static double acos(double v) { return Math.toDegrees(Math.acos(v)); }
    static double atan2(double y, double x) { return Math.toDegrees(Math.atan2(y, x)); }
    static double acot(double x) { return Math.toDegrees(Math.atan(1 / x)); }

    /**
     * Modulo with a non-negative result: fix(-30, 360) = 330 and fix(370, 360) = 10.
     */
    static double fix(double a, double b) { a = a - b * Math.floor(a / b); return a < 0 ? a + b : a; }

    static double julian(int y, int m, int d) {
        // Julian Day at 0h UT, with January and February counted as months 13 and 14 of the
        // previous year. For 2000-01-01: y=1999, m=13, a=19, b=-13, giving 2452653 + 428 + 1 − 13
        // − 1524.5 = 2451544.5.
        if (m <= 2) { y -= 1; m += 12; }
        double a = Math.floor(y / 100.0);
        double b = 2 - a + Math.floor(a / 4.0);
        return Math.floor(365.25 * (y + 4716)) + Math.floor(30.6001 * (m + 1)) + d + b - 1524.5;
    }

    /** @return {deklinasyon (°), ekvarasyon (saat)} */
    static double[] gunes(double jd) {
        // d counts days from J2000.0. g is the mean anomaly, q the mean longitude, L the ecliptic
        // longitude and e the obliquity.
        double d = jd - 2451545.0;
        double g = fix(357.529 + 0.98560028 * d, 360);
        double q = fix(280.459 + 0.98564736 * d, 360);
        double L = fix(q + 1.915 * sin(g) + 0.020 * sin(2 * g), 360);
        double e = 23.439 - 0.00000036 * d;
        double RA = fix(atan2(cos(e) * sin(L), cos(L)) / 15.0, 24);
        double D = asin(sin(e) * sin(L));
        // When q/15 and RA fall on opposite sides of the 24-hour wrap, EqT comes out near ±24. The
        // fix in ogle absorbs this.
        double EqT = q / 15.0 - RA;
        return new double[]{D, EqT};
    }

    /**
     * ogle, aciZaman and ikindi read these fields, which is why hesapla sets them first and is
     * synchronized.
     */
    private static double jd0, enlem; // güncel hesap bağlamı

    /** Saat (ondalık) cinsinden öğle: güneşin meridyen geçişi. */
    private static double ogle(double t) { return fix(12 - gunes(jd0 + t)[1], 24); }

    /** Güneş h derece yükseklikteyken "ogle"den sapma (saat). ccw=true → önce. */
    private static double aciZaman(double h, double t, boolean ccw) {
        double d = gunes(jd0 + t)[0];
        // The hour angle for a sun h degrees below the horizon is the acos result divided by 15,
        // in hours. If the sun never reaches that depression, the argument leaves [-1,1] and the
        // result is NaN.
        double v = acos((-sin(h) - sin(d) * sin(enlem)) / (cos(d) * cos(enlem))) / 15.0;
        return ogle(t) + (ccw ? -v : v);
    }

    private static double ikindi(double g, double t) {
        double d = gunes(jd0 + t)[0];
        // The shadow rule gives an altitude of acot(g + tan|φ−δ|). It is passed negated because
        // aciZaman treats h as a depression.
        double h = -acot(g + tan(Math.abs(enlem - d)));
        return aciZaman(h, t, false);
    }

    /**
     * Tek gün için 6 vakit (gece yarısından itibaren dakika).
     * @param enlemV,boylam ondalık derece; saat dilimi UTC farkı (saat); yontem; hanefi ikindi g=2
     * @param ayar her vakte eklenecek düzeltme (dakika); null olabilir
     */
    public static synchronized int[] hesapla(int yil, int ay, int gun, double enlemV, double boylam,
                                             double saatDilimi, Yontem y, boolean hanefi, int[] ayar) {
        // Subtracting boylam/360 makes t, in local solar hours, land on the matching instant. The
        // output loop converts back to clock time.
        jd0 = julian(yil, ay, gun) - boylam / 360.0;
        enlem = enlemV;
        double g = hanefi ? 2.0 : 1.0;
        // [imsak, güneş, öğle, ikindi, akşam, yatsı] başlangıç (kaba)
        double[] t = {5, 6, 12, 13, 18, 18};
        // İki geçişte hassaslaştırma: her vakit bir önceki tahmine göre yeniden hesaplanır.
        for (int iter = 0; iter < 2; iter++) {
            double[] gunKesri = new double[6];
            // The helpers add day fractions to jd0, so each guess in hours is divided by 24; for
            // example, 6 becomes 0.25.
            for (int i = 0; i < 6; i++) gunKesri[i] = t[i] / 24.0;
            double[] tt = new double[6];
            // Sunset is computed first because akşam and fixed-minute yatsı both build on it.
            double gunBatisi = aciZaman(0.833, gunKesri[4], false);        // güneş batışı
            tt[0] = aciZaman(y.imsak, gunKesri[0], true);                  // imsak fecri
            tt[1] = aciZaman(0.833, gunKesri[1], true);                    // güneş doğuşu
            tt[2] = ogle(gunKesri[2]);                                     // öğle
            tt[3] = ikindi(g, gunKesri[3]);                                // ikindi
            tt[4] = (y.aksamAci > 0) ? aciZaman(y.aksamAci, gunKesri[4], false) : gunBatisi; // akşam
            tt[5] = y.yatsiDk > 0 ? gunBatisi + y.yatsiDk / 60.0 : aciZaman(y.yatsi, gunKesri[5], false); // yatsı
            t = tt;
        }
        // yüksek enlemler: imsak ve yatsı, gece uzunluğunun açıyla orantılı payıyla sınırlanır
        double batis = fix(t[1] - t[4], 24);
        // Night length is sunrise minus sunset, wrapped to 24 hours. Imsak may come at most
        // imsak/60 of the night before sunrise. For diyanet with an 8-hour night, that cap is 0.3
        // × 8 = 2.4 hours.
        double boslukI = (y.imsak / 60.0) * batis, boslukY = (y.yatsi / 60.0) * batis;
        // A NaN or too-early imsak is replaced by sunrise minus the cap.
        if (Double.isNaN(t[0]) || fix(t[1] - t[0], 24) > boslukI) t[0] = t[1] - boslukI;
        // Only angle-based yatsı is capped. Fixed-minute methods keep sunset plus yatsiDk.
        if (y.yatsiDk == 0) {
            if (Double.isNaN(t[5]) || fix(t[5] - t[4], 24) > boslukY) t[5] = t[4] + boslukY;
        }
        int[] out = new int[6];
        for (int i = 0; i < 6; i++) {
            // Adds the zone offset and subtracts boylam/15 to turn solar time into clock time. For
            // 29°E at UTC+3, that is about +1.07 hours.
            double yerelSaat = t[i] + saatDilimi - boylam / 15.0;
            double dk = yerelSaat * 60.0 + y.temkin[i];
            // Diyanet rounds up every time except sunrise, and the 1e-6 keeps 725.0000001 at 725.
            // Other methods round to the nearest minute.
            int m = (y.diyanet && i != 1) ? (int) Math.ceil(dk - 1e-6) : (int) Math.round(dk);
            // If ayar has fewer than six entries, the remaining times are left unchanged.
            if (ayar != null && i < ayar.length) m += ayar[i];
            // Wraps the result into 0 to 1439, so −5 becomes 1435 and 1445 becomes 5.
            m = ((m % 1440) + 1440) % 1440;
            out[i] = m;
        }
        return out;
    }

    /** Yerel takvim gününden hesaplar: saat dilimini TimeZone'dan alır (DST dahil). */
    public static int[] gun(java.util.Calendar cal, double enlemV, double boylam, String saatDilimiId,
                            Yontem y, boolean hanefi, int[] ayar) {
        // A null or empty ID defaults to Europe/Istanbul. TimeZone.getTimeZone maps an unknown ID
        // to GMT.
        java.util.TimeZone tz = java.util.TimeZone.getTimeZone(
                saatDilimiId == null || saatDilimiId.length() == 0 ? "Europe/Istanbul" : saatDilimiId);
        java.util.Calendar ref = java.util.Calendar.getInstance(tz);
        ref.set(cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.MONTH),
                cal.get(java.util.Calendar.DAY_OF_MONTH), 12, 0, 0);
        // The offset is read at noon of that date, so that day's daylight saving applies.
        double off = tz.getOffset(ref.getTimeInMillis()) / 3600000.0;
        return hesapla(cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.MONTH) + 1,
                cal.get(java.util.Calendar.DAY_OF_MONTH), enlemV, boylam, off, y, hanefi, ayar);
    }

    /** Kıble azimutu, kuzeyden saat yönünde derece. Kâbe: 21.4225, 39.8262 */
    public static double kible(double enlemV, double boylamV) {
        double dl = 39.8262 - boylamV, ml = 21.4225, ol = enlemV;
        // Initial great-circle bearing toward the Kaaba, wrapped into [0, 360).
        return fix(atan2(sin(dl), cos(ol) * tan(ml) - sin(ol) * cos(dl)), 360);
    }

    /** Büyük daire (ortodromik) uzaklık km. */
    public static double kabeUzaklik(double e, double b) {
        double R = 6371, L = 21.4225, G = 39.8262;
        // Haversine formula with a mean Earth radius of 6371 km.
        double f = Math.pow(sin((L - e) / 2), 2)
                 + cos(e) * cos(L) * Math.pow(sin((G - b) / 2), 2);
        return R * 2 * Math.atan2(Math.sqrt(f), Math.sqrt(1 - f));
    }

    /** "08:30" biçiminde dakikadan saate. */
    public static String hm(int dk) { return String.format(java.util.Locale.US, "%02d:%02d", dk / 60, dk % 60); }
}
