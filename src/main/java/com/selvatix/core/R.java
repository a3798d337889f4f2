package com.selvatix.core;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f020023;
    }
    public static final class layout {
        public static final int activity_main=0x7f03000b;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int hello_world=0x7f060001;
        public static final int mzw_download_error_404=0x7f060007;
        public static final int mzw_download_error_network=0x7f060008;
        public static final int mzw_download_error_network_disable=0x7f060011;
        public static final int mzw_download_error_nolength=0x7f06000b;
        public static final int mzw_download_error_not_full=0x7f06000d;
        public static final int mzw_download_error_other=0x7f060010;
        public static final int mzw_download_error_resource_error=0x7f06000a;
        public static final int mzw_download_error_sdcard_filenotfound=0x7f060006;
        public static final int mzw_download_error_sdcard_mkdirs=0x7f060005;
        public static final int mzw_download_error_sdcard_notenough=0x7f060004;
        public static final int mzw_download_error_sdcard_notfound=0x7f060003;
        public static final int mzw_download_error_sdcard_save=0x7f06000c;
        public static final int mzw_download_error_timeout=0x7f060009;
        public static final int mzw_download_error_url=0x7f06000f;
        public static final int mzw_download_error_vcode_empty=0x7f06000e;
        public static final int mzw_install_apk_crcerror=0x7f060013;
        public static final int mzw_install_cpuerror=0x7f060015;
        public static final int mzw_install_data_crcerror=0x7f060014;
        public static final int mzw_install_densityerror=0x7f060018;
        public static final int mzw_install_mkdir_temp_error=0x7f060026;
        public static final int mzw_install_mount_fail=0x7f06001d;
        public static final int mzw_install_new_apk_crc_error=0x7f06001e;
        public static final int mzw_install_new_cpu_error=0x7f060020;
        public static final int mzw_install_new_data_crc_error=0x7f06001f;
        public static final int mzw_install_new_density_error=0x7f060023;
        public static final int mzw_install_new_not_found=0x7f06001b;
        public static final int mzw_install_new_other_error=0x7f060021;
        public static final int mzw_install_new_sdcard_not_enough=0x7f060024;
        public static final int mzw_install_new_sdcard_notfound=0x7f060022;
        public static final int mzw_install_new_sysversion_error=0x7f060025;
        public static final int mzw_install_notfound=0x7f060012;
        public static final int mzw_install_othererror=0x7f060016;
        public static final int mzw_install_sdcard_notenough=0x7f060019;
        public static final int mzw_install_sdcardnotfound=0x7f060017;
        public static final int mzw_install_signature_fail=0x7f06001c;
        public static final int mzw_install_sysversion_error=0x7f06001a;
        public static final int mzw_install_trans_manifest_error=0x7f060028;
        public static final int mzw_install_upzip_error=0x7f060027;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
}
