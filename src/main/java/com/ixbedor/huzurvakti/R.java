package com.ixbedor.huzurvakti;

public final class R {
    public static final class color {
        public static final int zemin=0x7f010000;
    }
    public static final class drawable {
        public static final int bildirim=0x7f020000;
        public static final int ic_on=0x7f020001;
        public static final int ic_zemin=0x7f020002;
        public static final int widget_zemin=0x7f020003;
    }
    public static final class id {
        public static final int kGeri=0x7f030000;
        public static final int kKok=0x7f030001;
        public static final int kSira=0x7f030002;
        public static final int kYer=0x7f030003;
        public static final int v0a=0x7f030004;
        public static final int v0s=0x7f030005;
        public static final int v1a=0x7f030006;
        public static final int v1s=0x7f030007;
        public static final int v2a=0x7f030008;
        public static final int v2s=0x7f030009;
        public static final int v3a=0x7f03000a;
        public static final int v3s=0x7f03000b;
        public static final int v4a=0x7f03000c;
        public static final int v4s=0x7f03000d;
        public static final int v5a=0x7f03000e;
        public static final int v5s=0x7f03000f;
        public static final int wGeri=0x7f030010;
        public static final int wKok=0x7f030011;
        public static final int wSira=0x7f030012;
        public static final int wTarih=0x7f030013;
        public static final int wYer=0x7f030014;
    }
    public static final class layout {
        public static final int widget_buyuk=0x7f040000;
        public static final int widget_kucuk=0x7f040001;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f050000;
    }
    public static final class raw {
        public static final int ezan_azan=0x7f060000;
        public static final int ezan_guzel=0x7f060001;
        public static final int ezan_kisa=0x7f060002;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int widget_aciklama=0x7f070001;
        public static final int widget_buyuk=0x7f070002;
        public static final int widget_kucuk=0x7f070003;
    }
    public static final class style {
        public static final int Tema=0x7f080000;
    }
    public static final class xml {
        public static final int widget_buyuk=0x7f090000;
        public static final int widget_kucuk=0x7f090001;
    }
}
