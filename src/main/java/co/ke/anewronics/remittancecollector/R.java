package co.ke.anewronics.remittancecollector;

public final class R {

    private R() {}

    public static final class color {
        public static int brand_green = 2131034145;
        public static int brand_green_dark = 2131034146;
        public static int card_border = 2131034157;
        public static int danger = 2131034173;
        public static int danger_bg = 2131034174;
        public static int info = 2131034223;
        public static int muted = 2131034878;
        public static int on_surface_dark = 2131034881;
        public static int on_surface_light = 2131034882;
        public static int surface_dark = 2131034897;
        public static int surface_light = 2131034898;
        public static int text_primary = 2131034905;
        public static int warning = 2131034908;

        private color() {}
    }

    public static final class drawable {
        public static int bg_banner_danger = 2131165305;
        public static int bg_progress_fill = 2131165306;
        public static int bg_progress_track = 2131165307;
        public static int bg_status_pill = 2131165308;
        public static int ic_chevron_left = 2131165352;
        public static int ic_chevron_right = 2131165353;
        public static int ic_close = 2131165356;
        public static int ic_download = 2131165357;
        public static int ic_launcher_background = 2131165359;
        public static int ic_launcher_foreground = 2131165360;
        public static int ic_nav_dashboard = 2131165368;
        public static int ic_nav_drivers = 2131165369;
        public static int ic_nav_ledger = 2131165370;
        public static int ic_nav_review = 2131165371;
        public static int ic_nav_suppliers = 2131165372;
        public static int ic_settings = 2131165374;

        private drawable() {}
    }

    public static final class id {
        public static int action_export_csv = 2131230781;
        public static int action_settings = 2131230788;
        public static int anomaliesSection = 2131230802;
        public static int anomalyRows = 2131230803;
        public static int bottomNav = 2131230820;
        public static int btnBackToLogin = 2131230825;
        public static int btnChangePairing = 2131230826;
        public static int btnClearFilter = 2131230827;
        public static int btnEnableDriverActivity = 2131230828;
        public static int btnEndDate = 2131230829;
        public static int btnFixBatteryOptimization = 2131230830;
        public static int btnGrantPermission = 2131230831;
        public static int btnLoadMore = 2131230832;
        public static int btnLogIn = 2131230833;
        public static int btnLogOut = 2131230834;
        public static int btnMatch = 2131230835;
        public static int btnNextDate = 2131230836;
        public static int btnPairManually = 2131230837;
        public static int btnPrevDate = 2131230838;
        public static int btnSavePairing = 2131230839;
        public static int btnScanQr = 2131230840;
        public static int btnStartDate = 2131230841;
        public static int btnSyncHistory = 2131230842;
        public static int driverRows = 2131230912;
        public static int engineHoursDecliningRows = 2131230925;
        public static int engineHoursDecliningSection = 2131230926;
        public static int etEmail = 2131230930;
        public static int etPassword = 2131230931;
        public static int etWebhookUrl = 2131230932;
        public static int expenseRows = 2131230936;
        public static int fallingBehindRows = 2131230938;
        public static int fallingBehindSection = 2131230939;
        public static int filterBar = 2131230947;
        public static int incomeRows = 2131230984;
        public static int ivPaybackChevron = 2131230992;
        public static int ivRecentPaymentsChevron = 2131230993;
        public static int listRows = 2131231006;
        public static int loginGroup = 2131231008;
        public static int messageRows = 2131231036;
        public static int nav_dashboard = 2131231070;
        public static int nav_drivers = 2131231071;
        public static int nav_ledger = 2131231072;
        public static int nav_review = 2131231073;
        public static int nav_suppliers = 2131231074;
        public static int paybackChart = 2131231122;
        public static int paybackDetails = 2131231123;
        public static int paybackHeader = 2131231124;
        public static int paybackProgressTrack = 2131231125;
        public static int paymentRows = 2131231126;
        public static int previewView = 2131231135;
        public static int progressLogin = 2131231136;
        public static int progressSync = 2131231137;
        public static int recentPaymentRows = 2131231142;
        public static int recentPaymentsHeader = 2131231143;
        public static int setupGroup = 2131231176;
        public static int staleLinesBanner = 2131231204;
        public static int staleLinesRows = 2131231205;
        public static int statsRow = 2131231213;
        public static int summaryBar = 2131231218;
        public static int swipeRefresh = 2131231220;
        public static int tilWebhookUrl = 2131231251;
        public static int toolbar = 2131231257;
        public static int trendChart = 2131231271;
        public static int trendLegendRow = 2131231272;
        public static int tvAmount = 2131231274;
        public static int tvAmounts = 2131231275;
        public static int tvBalance = 2131231276;
        public static int tvBatteryOptimizationWarning = 2131231277;
        public static int tvDate = 2131231278;
        public static int tvDriverActivityStatus = 2131231279;
        public static int tvDriverName = 2131231280;
        public static int tvEmpty = 2131231281;
        public static int tvEngineHours = 2131231282;
        public static int tvEngineHoursDecliningSubtitle = 2131231283;
        public static int tvFallingBehindSubtitle = 2131231284;
        public static int tvFocusHint = 2131231285;
        public static int tvLastLiveForward = 2131231286;
        public static int tvLoginError = 2131231287;
        public static int tvName = 2131231288;
        public static int tvNoDrivers = 2131231289;
        public static int tvNoMessages = 2131231290;
        public static int tvNoPayments = 2131231291;
        public static int tvPairingStatus = 2131231292;
        public static int tvPaybackBadge = 2131231293;
        public static int tvPaybackFootnote = 2131231294;
        public static int tvPaybackPercent = 2131231295;
        public static int tvPermissionStatus = 2131231296;
        public static int tvProjected = 2131231297;
        public static int tvProjectedLabel = 2131231298;
        public static int tvPurchasePrice = 2131231299;
        public static int tvRawText = 2131231300;
        public static int tvRecentPaymentsTitle = 2131231301;
        public static int tvRecovered = 2131231302;
        public static int tvRemaining = 2131231303;
        public static int tvSetupError = 2131231304;
        public static int tvStaleLinesTitle = 2131231305;
        public static int tvStatus = 2131231306;
        public static int tvSubtitle = 2131231307;
        public static int tvSyncStatus = 2131231308;
        public static int tvTodayExpenses = 2131231309;
        public static int tvTodayRevenue = 2131231310;
        public static int tvTrailing = 2131231311;
        public static int viewPaybackFill = 2131231318;

        private id() {}
    }

    public static final class layout {
        public static int activity_dashboard = 2131427356;
        public static int activity_ledger = 2131427357;
        public static int activity_list = 2131427358;
        public static int activity_main = 2131427359;
        public static int activity_qr_scan = 2131427360;
        public static int activity_review_queue = 2131427361;
        public static int activity_settings = 2131427362;
        public static int card_payback = 2131427363;
        public static int row_driver_status = 2131427439;
        public static int row_entity = 2131427440;
        public static int row_payment = 2131427441;
        public static int row_review_item = 2131427442;

        private layout() {}
    }

    public static final class menu {
        public static int bottom_nav_menu = 2131558400;
        public static int export_menu = 2131558401;
        public static int toolbar_menu = 2131558402;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {}
    }

    public static final class plurals {
        public static int phone_lines_gone_quiet = 2131689473;

        private plurals() {}
    }

    public static final class string {
        public static int anomaly_amounts_format = 2131755036;
        public static int anomaly_drop_format = 2131755037;
        public static int app_name = 2131755038;
        public static int back_to_login = 2131755040;
        public static int balance_credit_format = 2131755041;
        public static int balance_owed_format = 2131755042;
        public static int battery_optimization_warning = 2131755043;
        public static int camera_permission_denied = 2131755057;
        public static int change_pairing = 2131755058;
        public static int choose_driver_title = 2131755062;
        public static int choose_phone_line_title = 2131755063;
        public static int choose_supplier_title = 2131755064;
        public static int clear_filter = 2131755065;
        public static int consistency_format = 2131755085;
        public static int consistency_not_enough_data = 2131755086;
        public static int counting_since_first_payment = 2131755087;
        public static int counting_since_purchase_date = 2131755088;
        public static int dashboard_title = 2131755089;
        public static int days_format = 2131755090;
        public static int days_to_pay_back = 2131755091;
        public static int difference_format = 2131755092;
        public static int driver_activity_relay_description = 2131755093;
        public static int driver_activity_relay_off = 2131755094;
        public static int driver_activity_relay_on = 2131755095;
        public static int driver_activity_relay_title = 2131755096;
        public static int drivers_button = 2131755097;
        public static int email_hint = 2131755098;
        public static int enable_driver_activity_relay = 2131755099;
        public static int engine_hours_amounts_format = 2131755100;
        public static int engine_hours_today_format = 2131755101;
        public static int expected_amount = 2131755104;
        public static int expected_vs_actual = 2131755105;
        public static int expected_vs_received = 2131755106;
        public static int expenses_by_supplier = 2131755107;
        public static int export_csv = 2131755108;
        public static int export_failed = 2131755109;
        public static int falling_behind = 2131755113;
        public static int falling_behind_days_met_format = 2131755114;
        public static int falling_behind_percent_format = 2131755115;
        public static int falling_behind_subtitle_format = 2131755116;
        public static int fix_battery_optimization = 2131755117;
        public static int focus_driver_hint = 2131755118;
        public static int from_date = 2131755119;
        public static int from_date_any = 2131755120;
        public static int grant_permission = 2131755121;
        public static int inactive_label = 2131755124;
        public static int income_by_driver = 2131755125;
        public static int invalid_url_error = 2131755126;
        public static int last_live_forward_format = 2131755128;
        public static int last_live_forward_none = 2131755129;
        public static int last_seen_format = 2131755130;
        public static int ledger_button = 2131755131;
        public static int legend_expected = 2131755132;
        public static int legend_purchase_price = 2131755133;
        public static int legend_received = 2131755134;
        public static int legend_recovered = 2131755135;
        public static int load_more = 2131755136;
        public static int log_in_button = 2131755137;
        public static int log_out = 2131755138;
        public static int login_instructions = 2131755139;
        public static int login_invalid_credentials = 2131755140;
        public static int login_network_error = 2131755141;
        public static int login_title = 2131755142;
        public static int manual_entry = 2131755159;
        public static int match_button = 2131755160;
        public static int net_cash_flow = 2131755245;
        public static int network_error = 2131755246;
        public static int never_seen = 2131755247;
        public static int next_day = 2131755248;
        public static int no_active_drivers = 2131755249;
        public static int no_active_suppliers = 2131755250;
        public static int no_phone_lines_error = 2131755251;
        public static int no_target_set = 2131755252;
        public static int not_enough_data = 2131755253;
        public static int nothing_to_show = 2131755254;
        public static int notification_channel_description = 2131755255;
        public static int notification_channel_name = 2131755256;
        public static int notification_forwarded_title = 2131755257;
        public static int open_dashboard_button = 2131755258;
        public static int or_paste_manually = 2131755259;
        public static int paid_back = 2131755260;
        public static int pair_manually_instead = 2131755261;
        public static int pairing_status_paired = 2131755262;
        public static int password_hint = 2131755263;
        public static int payback_percent_format = 2131755269;
        public static int payments_count = 2131755270;
        public static int payments_expected_actual = 2131755271;
        public static int permission_denied_message = 2131755272;
        public static int permission_missing = 2131755273;
        public static int plus_mpesa_charges = 2131755274;
        public static int previous_day = 2131755275;
        public static int projected_payback = 2131755276;
        public static int purchase_price = 2131755277;
        public static int qr_scan_instructions = 2131755278;
        public static int qr_scan_invalid = 2131755279;
        public static int receipt_with_charge = 2131755280;
        public static int recent_payments = 2131755281;
        public static int recent_payments_for_driver = 2131755282;
        public static int recovered = 2131755283;
        public static int remaining = 2131755284;
        public static int review_queue_button = 2131755285;
        public static int save_pairing = 2131755286;
        public static int scan_qr_button = 2131755287;
        public static int session_expired = 2131755292;
        public static int settings_title = 2131755293;
        public static int setup_instructions = 2131755294;
        public static int setup_title = 2131755295;
        public static int suppliers_button = 2131755299;
        public static int sync_done_format = 2131755300;
        public static int sync_failed = 2131755301;
        public static int sync_history_button = 2131755302;
        public static int sync_no_messages = 2131755303;
        public static int sync_progress_format = 2131755304;
        public static int target_amount = 2131755305;
        public static int to_date = 2131755306;
        public static int to_date_any = 2131755307;
        public static int todays_expenses = 2131755308;
        public static int todays_reconciliation = 2131755309;
        public static int todays_revenue = 2131755310;
        public static int total_collected = 2131755311;
        public static int total_expenses = 2131755312;
        public static int total_income = 2131755313;
        public static int total_paid = 2131755314;
        public static int uncategorized = 2131755315;
        public static int unlabeled_payment = 2131755316;
        public static int unmatched_driver = 2131755317;
        public static int unmatched_expenses = 2131755318;
        public static int unmatched_income = 2131755319;
        public static int vehicle_payback = 2131755320;
        public static int webhook_url_hint = 2131755321;
        public static int working_less_lately = 2131755322;
        public static int working_less_lately_subtitle_format = 2131755323;
        public static int worth_a_look = 2131755324;
        public static int worth_a_look_subtitle = 2131755325;

        private string() {}
    }

    public static final class style {
        public static int Theme_RemittanceCollector = 2131821179;
        public static int Theme_RemittanceCollector_Splash = 2131821180;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131951616;
        public static int network_security_config = 2131951617;

        private xml() {}
    }
}
