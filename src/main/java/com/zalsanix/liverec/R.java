package com.zalsanix.liverec;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int amber = 0x7f05001b;

        public static int bg = 0x7f050022;

        public static int divider = 0x7f05005b;

        public static int gold = 0x7f050060;

        public static int green = 0x7f050061;

        public static int hint = 0x7f050064;

        public static int ic_launcher_background = 0x7f050065;

        public static int panel = 0x7f0502f6;

        public static int pv_off_text = 0x7f0502ff;

        public static int pv_on_text = 0x7f050300;

        public static int red = 0x7f050301;

        public static int text1 = 0x7f05030e;

        public static int text2 = 0x7f05030f;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_btn_ghost = 0x7f070079;

        public static int bg_btn_green = 0x7f07007a;

        public static int bg_btn_red = 0x7f07007b;

        public static int bg_btn_sel = 0x7f07007c;

        public static int bg_input = 0x7f07007d;

        public static int bg_match_box = 0x7f07007e;

        public static int bg_match_box_on = 0x7f07007f;

        public static int bg_photo = 0x7f070080;

        public static int bg_pv_norm = 0x7f070081;

        public static int bg_pv_on = 0x7f070082;

        public static int bg_shutter_off = 0x7f070083;

        public static int bg_shutter_on = 0x7f070084;

        public static int bg_stop_off = 0x7f070085;

        public static int bg_stop_on = 0x7f070086;

        public static int dot_gray = 0x7f070094;

        public static int dot_green = 0x7f070095;

        public static int dot_red = 0x7f070096;
    }

    public static final class id {
        private id() {}

        public static int btnApplyLink = 0x7f080062;

        public static int btnAutoPushOff = 0x7f080063;

        public static int btnAutoPushOn = 0x7f080064;

        public static int btnAutoSyncOff = 0x7f080065;

        public static int btnAutoSyncOn = 0x7f080066;

        public static int btnBack = 0x7f080067;

        public static int btnCam1 = 0x7f080068;

        public static int btnCam2 = 0x7f080069;

        public static int btnCam3 = 0x7f08006a;

        public static int btnCam4 = 0x7f08006b;

        public static int btnDiffOff = 0x7f08006c;

        public static int btnDiffOn = 0x7f08006d;

        public static int btnEditLive = 0x7f08006e;

        public static int btnEditPc = 0x7f08006f;

        public static int btnGain12 = 0x7f080070;

        public static int btnGain6 = 0x7f080071;

        public static int btnGainAuto = 0x7f080072;

        public static int btnKeepOff = 0x7f080073;

        public static int btnKeepOn = 0x7f080074;

        public static int btnLiveTest = 0x7f080075;

        public static int btnLocate = 0x7f080076;

        public static int btnLock1 = 0x7f080077;

        public static int btnLock5 = 0x7f080078;

        public static int btnLockNever = 0x7f080079;

        public static int btnLowStopOff = 0x7f08007a;

        public static int btnLowStopOn = 0x7f08007b;

        public static int btnManageFiles = 0x7f08007c;

        public static int btnMicBt = 0x7f08007d;

        public static int btnMicBuiltin = 0x7f08007e;

        public static int btnMicExt = 0x7f08007f;

        public static int btnMuteOff = 0x7f080080;

        public static int btnMuteOn = 0x7f080081;

        public static int btnNsOff = 0x7f080082;

        public static int btnNsOn = 0x7f080083;

        public static int btnPosLeft = 0x7f080084;

        public static int btnPosRight = 0x7f080085;

        public static int btnPresetCustom = 0x7f080086;

        public static int btnPresetDay = 0x7f080087;

        public static int btnPresetNight = 0x7f080088;

        public static int btnPvDim = 0x7f080089;

        public static int btnPvOff = 0x7f08008a;

        public static int btnPvOn = 0x7f08008b;

        public static int btnRealLock = 0x7f08008c;

        public static int btnRecheck = 0x7f08008d;

        public static int btnRepBatOff = 0x7f08008e;

        public static int btnRepBatOn = 0x7f08008f;

        public static int btnRescanDirector = 0x7f080090;

        public static int btnResetCam = 0x7f080091;

        public static int btnRoomFind = 0x7f080092;

        public static int btnScOff = 0x7f080093;

        public static int btnScOn = 0x7f080094;

        public static int btnScanPc = 0x7f080095;

        public static int btnStoreInternal = 0x7f080096;

        public static int btnStoreSd = 0x7f080097;

        public static int btnTcOff = 0x7f080098;

        public static int btnTcOn = 0x7f080099;

        public static int btnTimedOff = 0x7f08009a;

        public static int btnTimedOn = 0x7f08009b;

        public static int btnTimedPick = 0x7f08009c;

        public static int btnVenueSearch = 0x7f08009d;

        public static int btnVpOff = 0x7f08009e;

        public static int btnVpOn = 0x7f08009f;

        public static int btnWipeAll = 0x7f0800a0;

        public static int btn_all = 0x7f0800a1;

        public static int btn_back = 0x7f0800a2;

        public static int btn_conn_open = 0x7f0800a3;

        public static int btn_del = 0x7f0800a4;

        public static int btn_dev_logout = 0x7f0800a5;

        public static int btn_dev_pwd = 0x7f0800a6;

        public static int btn_drawer_label = 0x7f0800a7;

        public static int btn_drawer_toggle = 0x7f0800a8;

        public static int btn_exit = 0x7f0800a9;

        public static int btn_f_code = 0x7f0800aa;

        public static int btn_f_court = 0x7f0800ab;

        public static int btn_f_date = 0x7f0800ac;

        public static int btn_f_reset = 0x7f0800ad;

        public static int btn_f_venue = 0x7f0800ae;

        public static int btn_land_label = 0x7f0800af;

        public static int btn_land_toggle = 0x7f0800b0;

        public static int btn_login_later = 0x7f0800b1;

        public static int btn_login_ok = 0x7f0800b2;

        public static int btn_next = 0x7f0800b3;

        public static int btn_off_resume = 0x7f0800b4;

        public static int btn_open_set = 0x7f0800b5;

        public static int btn_photo = 0x7f0800b6;

        public static int btn_play_all = 0x7f0800b7;

        public static int btn_prev = 0x7f0800b8;

        public static int btn_pv_dim = 0x7f0800b9;

        public static int btn_pv_off = 0x7f0800ba;

        public static int btn_pv_on = 0x7f0800bb;

        public static int btn_pv_rot = 0x7f0800bc;

        public static int btn_reg_room = 0x7f0800bd;

        public static int btn_reup = 0x7f0800be;

        public static int btn_start = 0x7f0800bf;

        public static int btn_stop = 0x7f0800c0;

        public static int btn_up = 0x7f0800c1;

        public static int btn_update = 0x7f0800c2;

        public static int card_conn = 0x7f0800c7;

        public static int cb_group = 0x7f0800c9;

        public static int cb_only_new = 0x7f0800ca;

        public static int cb_sel = 0x7f0800cb;

        public static int dot = 0x7f080102;

        public static int empty = 0x7f080115;

        public static int etRoomNo = 0x7f08011b;

        public static int etVenueQ = 0x7f08011c;

        public static int et_dev_pwd_new = 0x7f08011d;

        public static int et_dev_pwd_old = 0x7f08011e;

        public static int et_login_alias = 0x7f08011f;

        public static int et_login_pwd = 0x7f080120;

        public static int et_room_no = 0x7f080121;

        public static int list = 0x7f08015d;

        public static int llFpsRow = 0x7f080160;

        public static int llResRow = 0x7f080161;

        public static int llSetLeft = 0x7f080162;

        public static int llSetRight = 0x7f080163;

        public static int llVenueList = 0x7f080164;

        public static int ll_bar = 0x7f080165;

        public static int ll_columns = 0x7f080166;

        public static int ll_drawer = 0x7f080167;

        public static int ll_land_panel = 0x7f080168;

        public static int ll_legacy = 0x7f080169;

        public static int ll_match = 0x7f08016a;

        public static int ll_prevmode = 0x7f08016b;

        public static int ll_score = 0x7f08016c;

        public static int ll_side = 0x7f08016d;

        public static int ll_top = 0x7f08016e;

        public static int preview = 0x7f0801e0;

        public static int preview_area = 0x7f0801e1;

        public static int rb_role_director = 0x7f0801e6;

        public static int rb_role_recorder = 0x7f0801e7;

        public static int rb_role_referee = 0x7f0801e8;

        public static int rg_login_role = 0x7f0801ec;

        public static int root_login = 0x7f0801f1;

        public static int screen_off = 0x7f0801f9;

        public static int scrim = 0x7f0801fa;

        public static int spCourt = 0x7f08021c;

        public static int swAutoFollow = 0x7f080234;

        public static int tab_conn = 0x7f080236;

        public static int tab_file = 0x7f080237;

        public static int tab_other = 0x7f080238;

        public static int tab_pic = 0x7f080239;

        public static int tvAutoHint = 0x7f08026a;

        public static int tvBackend = 0x7f08026b;

        public static int tvClock = 0x7f08026c;

        public static int tvCountdown = 0x7f08026d;

        public static int tvDeviceCode = 0x7f08026e;

        public static int tvDirectorLan = 0x7f08026f;

        public static int tvDirectorName = 0x7f080270;

        public static int tvDirectorSearch = 0x7f080271;

        public static int tvEst = 0x7f080272;

        public static int tvFollowBasis = 0x7f080273;

        public static int tvFollowJudge = 0x7f080274;

        public static int tvFollowMatch = 0x7f080275;

        public static int tvFpsNote = 0x7f080276;

        public static int tvLinkState = 0x7f080277;

        public static int tvLiveAddr = 0x7f080278;

        public static int tvLiveHint = 0x7f080279;

        public static int tvLocalIp = 0x7f08027a;

        public static int tvLowBat = 0x7f08027b;

        public static int tvPcAddr = 0x7f08027c;

        public static int tvRecable = 0x7f08027d;

        public static int tvRoomInfo = 0x7f08027e;

        public static int tvSavePath = 0x7f08027f;

        public static int tvStorage = 0x7f080280;

        public static int tvTimedState = 0x7f080281;

        public static int tvTopMeta = 0x7f080282;

        public static int tvVenuePicked = 0x7f080283;

        public static int tv_bat = 0x7f080284;

        public static int tv_count = 0x7f080285;

        public static int tv_dev_code = 0x7f080286;

        public static int tv_dir = 0x7f080287;

        public static int tv_encode = 0x7f080288;

        public static int tv_header_meta = 0x7f080289;

        public static int tv_header_title = 0x7f08028a;

        public static int tv_live_state = 0x7f08028b;

        public static int tv_login_code = 0x7f08028c;

        public static int tv_match_state = 0x7f08028d;

        public static int tv_meta = 0x7f08028e;

        public static int tv_msg = 0x7f08028f;

        public static int tv_name = 0x7f080290;

        public static int tv_off_big = 0x7f080291;

        public static int tv_off_hint = 0x7f080292;

        public static int tv_off_score = 0x7f080293;

        public static int tv_off_state = 0x7f080294;

        public static int tv_pos = 0x7f080295;

        public static int tv_score = 0x7f080296;

        public static int tv_sel = 0x7f080297;

        public static int tv_session = 0x7f080298;

        public static int tv_start_label = 0x7f080299;

        public static int tv_stat = 0x7f08029a;

        public static int tv_stop_label = 0x7f08029b;

        public static int tv_teams = 0x7f08029c;

        public static int tv_timer = 0x7f08029d;

        public static int tv_upload = 0x7f08029e;

        public static int vv = 0x7f0802ad;
    }

    public static final class layout {
        private layout() {}

        public static int activity_conn = 0x7f0b001c;

        public static int activity_main = 0x7f0b001d;

        public static int activity_playlist_player = 0x7f0b001e;

        public static int activity_settings = 0x7f0b001f;

        public static int activity_video_list = 0x7f0b0020;

        public static int dialog_device_login = 0x7f0b0031;

        public static int item_seg_btn = 0x7f0b0034;

        public static int item_spinner_court = 0x7f0b0035;

        public static int item_video = 0x7f0b0036;

        public static int item_video_header = 0x7f0b0037;

        public static int spinner_item = 0x7f0b0074;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;

        public static int ic_launcher_foreground = 0x7f0d0001;

        public static int ic_launcher_round = 0x7f0d0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001c;
    }

    public static final class style {
        private style() {}

        public static int Theme_Liverec = 0x7f100227;

        public static int Widget_Liverec_Button = 0x7f10033d;

        public static int Widget_Liverec_EditText = 0x7f10033e;
    }

    public static final class xml {
        private xml() {}

        public static int device_admin = 0x7f120000;

        public static int file_paths = 0x7f120001;

        public static int network_security_config = 0x7f120002;
    }
}
