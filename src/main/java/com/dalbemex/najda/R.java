package com.dalbemex.najda;

/** Application-specific resources. */
public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int wa_pkg_entries = 0x7f030006;

        public static int shake_entries = 0x7f030000;

        public static int sim_default_entries = 0x7f030002;

        public static int shake_values = 0x7f030001;

        public static int sim_default_values = 0x7f030003;

        public static int wa_pkg_values = 0x7f030007;

        public static int wa_mode_entries = 0x7f030004;

        public static int wa_mode_values = 0x7f030005;

    }

    public static final class color {
        private color() {}

        public static int red_dark = 0x7f060303;

        public static int white = 0x7f060312;

        public static int orange = 0x7f0602f8;

        public static int green = 0x7f060068;

        public static int red = 0x7f060302;

    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_fg = 0x7f0800aa;

        public static int ic_stat = 0x7f0800b3;

        public static int box_active = 0x7f080079;

        public static int box_warn = 0x7f08007b;

        public static int box_card = 0x7f08007a;

        public static int ic_launcher = 0x7f0800a9;

        public static int sos_circle = 0x7f0800fd;

    }

    public static final class id {
        private id() {}

        public static int cbCall = 0x7f090070;

        public static int etPhone = 0x7f0900b9;

        public static int rgMessages = 0x7f09016e;

        public static int container = 0x7f090086;

        public static int tvTrack = 0x7f0901e7;

        public static int btnPerms = 0x7f090067;

        public static int etName = 0x7f0900b8;

        public static int btnNow = 0x7f090066;

        public static int tvHint = 0x7f0901e2;

        public static int btnA = 0x7f09005c;

        public static int btnContacts = 0x7f090061;

        public static int tvSub = 0x7f0901e5;

        public static int btnEdit = 0x7f090063;

        public static int btnCheckinCancel = 0x7f090060;

        public static int tvWarn = 0x7f0901e8;

        public static int btnLog = 0x7f090064;

        public static int activeBox = 0x7f090042;

        public static int torchRow = 0x7f0901d6;

        public static int cbSms = 0x7f090071;

        public static int tvTitle = 0x7f0901e6;

        public static int tvCount = 0x7f0901e1;

        public static int cbWa = 0x7f090072;

        public static int btnSettings = 0x7f090069;

        public static int widgetRoot = 0x7f0901f7;

        public static int btnCheckin = 0x7f09005f;

        public static int btnStrobe = 0x7f09006b;

        public static int tvCheckin = 0x7f0901e0;

        public static int font_up = 0x7f0900cb;

        public static int btnWaNext = 0x7f09006d;

        public static int btnCancel = 0x7f09005e;

        public static int tvReason = 0x7f0901e4;

        public static int btnTorch = 0x7f09006c;

        public static int btnSafe = 0x7f090068;

        public static int check_update = 0x7f09007a;

        public static int widgetBtn = 0x7f0901f6;

        public static int emContainer = 0x7f0900b2;

        public static int btnB = 0x7f09005d;

        public static int btnDel = 0x7f090062;

        public static int tvMsg = 0x7f0901e3;

        public static int btnMessages = 0x7f090065;

        public static int font_down = 0x7f0900ca;

        public static int btnSos = 0x7f09006a;

    }

    public static final class layout {
        private layout() {}

        public static int dialog_contact = 0x7f0c002f;

        public static int activity_countdown = 0x7f0c001c;

        public static int activity_main = 0x7f0c001e;

        public static int item_row = 0x7f0c0034;

        public static int widget_sos = 0x7f0c0082;

        public static int activity_list = 0x7f0c001d;

    }

    public static final class menu {
        private menu() {}

        public static int main = 0x7f0e0000;

    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f10001d;

        public static int a11y_desc = 0x7f100000;

    }

    public static final class style {
        private style() {}

        public static int Theme_Najda = 0x7f110291;

        public static int Theme_Najda_Countdown = 0x7f110292;

    }

    public static final class xml {
        private xml() {}

        public static int accessibility_config = 0x7f130000;

        public static int file_paths = 0x7f130001;

        public static int settings = 0x7f130002;

        public static int widget_info = 0x7f130003;

    }

}
