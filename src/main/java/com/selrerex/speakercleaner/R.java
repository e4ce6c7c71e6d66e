package com.selrerex.speakercleaner;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int activate_button=0x7f020000;
        public static final int background_image=0x7f020001;
        public static final int finished_button=0x7f020002;
        public static final int glowingbar_1=0x7f020003;
        public static final int glowingbar_2=0x7f020004;
        public static final int glowingbar_3=0x7f020005;
        public static final int glowingbar_4=0x7f020006;
        public static final int glowingbar_5=0x7f020007;
        public static final int glowingbar_6=0x7f020008;
        public static final int graybars=0x7f020009;
        public static final int icon=0x7f02000a;
        public static final int process_button=0x7f02000b;
    }
    public static final class id {
        public static final int RelativeLayout1=0x7f060000;
        public static final int barsView=0x7f060002;
        public static final int startButton=0x7f060001;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class raw {
        public static final int blowersound=0x7f040000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
    }
}
