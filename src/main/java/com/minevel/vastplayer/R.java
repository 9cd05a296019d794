package com.minevel.vastplayer;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class bool {
        public static final int isTablet = 0x7f0a0004;
    }
    public static final class drawable {
        public static final int back = 0x7f020049;
        public static final int forward = 0x7f02007c;
        public static final int loading = 0x7f020141;
        public static final int loading0 = 0x7f020142;
        public static final int loading1 = 0x7f020143;
        public static final int loading2 = 0x7f020144;
        public static final int loading3 = 0x7f020145;
        public static final int loading4 = 0x7f020146;
        public static final int loading5 = 0x7f020147;
        public static final int loading6 = 0x7f020148;
        public static final int loading7 = 0x7f020149;
        public static final int pause = 0x7f02015d;
        public static final int play = 0x7f02015e;
        public static final int norrotec_fullscreen = 0x7f020163;
        public static final int norrotec_refresh = 0x7f020164;
        public static final int norrotec_share = 0x7f020165;
        public static final int norrotec_skip = 0x7f020166;
    }
    public static final class id {
        public static final int back = 0x7f1000b4;
        public static final int browser = 0x7f1000ba;
        public static final int controlsoverlay = 0x7f100005;
        public static final int forward = 0x7f1000b5;
        public static final int refresh = 0x7f1000b6;
        public static final int share = 0x7f1000b7;
        public static final int skipbutton = 0x7f100009;
        public static final int title = 0x7f100036;
        public static final int webView = 0x7f1000b3;
        public static final int youtubeoverlay = 0x7f10000c;
    }
    public static final class layout {
        public static final int webbrowser = 0x7f040032;
    }
    public static final class menu {
        public static final int share = 0x7f110002;
    }
    public static final class raw {
        public static final int mraid = 0x7f080000;
    }
    public static final class string {
        public static final int app_name = 0x7f090041;
    }
}
