package com.jaldetra.handy;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int bg = 2130903042;

        public static int field = 2130903045;

        public static int ink = 2130903046;

        public static int muted = 2130903047;

        public static int neon = 2130903048;

        public static int petrol = 2130903051;

        public static int stone = 2130903052;

        public static int text = 2130903053;
    }

    public static final class drawable {
        private drawable() {}

        public static int badge_free = 2131034112;

        public static int badge_plan = 2131034113;

        public static int btn_bg = 2131034114;

        public static int card_bg = 2131034115;

        public static int ic_seal = 2131034122;

        public static int ic_seal_launcher = 2131034123;

        public static int widget_bg = 2131034137;
    }

    public static final class id {
        private id() {}

        public static int account_accuracy = 2131099681;

        public static int account_avatar = 2131099682;

        public static int account_best = 2131099683;

        public static int account_box = 2131099684;

        public static int account_level = 2131099685;

        public static int account_plan = 2131099686;

        public static int account_progress = 2131099687;

        public static int account_rank = 2131099688;

        public static int account_solved = 2131099689;

        public static int account_streak = 2131099690;

        public static int error = 2131099701;

        public static int guide = 2131099703;

        public static int login = 2131099711;

        public static int login_box = 2131099712;

        public static int login_scroll = 2131099713;

        public static int open_train = 2131099718;

        public static int password = 2131099719;

        public static int pin = 2131099720;

        public static int sign_out = 2131099723;

        public static int submit = 2131099724;

        public static int widget_avatar = 2131099743;

        public static int widget_level = 2131099744;

        public static int widget_rank = 2131099745;

        public static int widget_root = 2131099746;
    }

    public static final class layout {
        private layout() {}

        public static int activity_login = 2131230720;

        public static int widget = 2131230730;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131296256;
    }

    public static final class string {
        private string() {}

        public static int accuracy_fmt = 2131361792;

        public static int accuracy_label = 2131361793;

        public static int app_name = 2131361795;

        public static int auth_error = 2131361796;

        public static int best_label = 2131361797;

        public static int level_fmt = 2131361805;

        public static int login_label = 2131361806;

        public static int network_error = 2131361807;

        public static int open_train = 2131361808;

        public static int password_label = 2131361809;

        public static int pin = 2131361810;

        public static int progress_fmt = 2131361811;

        public static int progress_max = 2131361812;

        public static int sign_in = 2131361813;

        public static int sign_out = 2131361814;

        public static int signed_in_note = 2131361815;

        public static int solved_label = 2131361816;

        public static int streak_label = 2131361818;

        public static int tagline = 2131361819;

        public static int throttle = 2131361820;

        public static int widget_desc = 2131361821;

        public static int widget_name = 2131361822;
    }

    public static final class style {
        private style() {}

        public static int Handy = 2131427328;
    }

    public static final class xml {
        private xml() {}

        public static int widget_info = 2131558400;
    }
}
