package com.nortavo.updater;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_dialog_system_update=0x7f020000;
        public static final int notification_system_update_available=0x7f020001;
        public static final int notification_system_update_download_failure=0x7f020002;
    }
    public static final class id {
        public static final int btn_register=0x7f050002;
        public static final int btn_unregister=0x7f050003;
        public static final int buttons=0x7f050001;
        public static final int cancel=0x7f05000f;
        public static final int change_log=0x7f050009;
        public static final int current_action=0x7f050010;
        public static final int current_version=0x7f050004;
        public static final int file_size=0x7f050007;
        public static final int firmware_version=0x7f050006;
        public static final int new_version=0x7f050005;
        public static final int progress_bar_indeterminate=0x7f05000c;
        public static final int progress_layout=0x7f05000a;
        public static final int progress_text=0x7f05000d;
        public static final int progressbar=0x7f05000b;
        public static final int public_date=0x7f050008;
        public static final int registration_main_description=0x7f050000;
        public static final int upgrade=0x7f05000e;
    }
    public static final class layout {
        public static final int checking=0x7f030000;
        public static final int no_update=0x7f030001;
        public static final int registration=0x7f030002;
        public static final int update_info=0x7f030003;
        public static final int verifying=0x7f030004;
    }
    public static final class string {
        public static final int app_label=0x7f040000;
        public static final int cancel=0x7f040003;
        public static final int cancel_downloading=0x7f04001d;
        public static final int cancel_downloading_title=0x7f04001c;
        public static final int checking_update=0x7f040001;
        public static final int current_version=0x7f040006;
        public static final int download_time_remaining=0x7f04000b;
        public static final int download_time_remaining_unknown=0x7f04000c;
        public static final int downloading=0x7f04000a;
        public static final int downloading_update_file=0x7f040015;
        public static final int file_size=0x7f040008;
        public static final int firmware_version=0x7f04002d;
        public static final int hide=0x7f040004;
        public static final int network_error=0x7f040014;
        public static final int network_error_title=0x7f040013;
        public static final int new_version=0x7f040007;
        public static final int no_network=0x7f040012;
        public static final int no_network_title=0x7f040011;
        public static final int no_storage=0x7f04000e;
        public static final int no_storage_title=0x7f04000d;
        public static final int no_update=0x7f040002;
        public static final int public_date=0x7f040009;
        public static final int reboot=0x7f040017;
        public static final int reboot_title=0x7f040016;
        public static final int storage_low=0x7f040010;
        public static final int storage_low_title=0x7f04000f;
        public static final int system_update_recommended_update_available_notification_message=0x7f040021;
        public static final int system_update_recommended_update_available_notification_title=0x7f040020;
        public static final int system_update_verifying_status_text=0x7f040022;
        public static final int title_main=0x7f040023;
        public static final int tips=0x7f04001b;
        public static final int tips_title=0x7f04001a;
        public static final int txt_main_description=0x7f04002a;
        public static final int txt_register=0x7f04002b;
        public static final int txt_registering=0x7f040028;
        public static final int txt_registration_failed=0x7f040025;
        public static final int txt_registration_success=0x7f040024;
        public static final int txt_unregister=0x7f04002c;
        public static final int txt_unregistering=0x7f040029;
        public static final int txt_unregistration_failed=0x7f040027;
        public static final int txt_unregistration_success=0x7f040026;
        public static final int unknow_error=0x7f040019;
        public static final int unknow_error_title=0x7f040018;
        public static final int upgrade=0x7f040005;
        public static final int valid_error=0x7f04001f;
        public static final int valid_error_title=0x7f04001e;
    }
}
