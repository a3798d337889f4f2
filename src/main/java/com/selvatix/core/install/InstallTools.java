package com.selvatix.core.install;

import android.content.Context;

import com.selvatix.core.R;

/**
 * 游戏安装错误获取
 * 
 * */

public class InstallTools {

	/**
	 * Maps an install error code to its detailed message resource. Codes without a case, such as
	 * 1005 or 1010, give an empty string rather than throwing. 1017 and 1019 share the unzip
	 * message.
	 */
	public static String getDetailErrorString(Context context, int errorCode) {

		int errRsId = -1;

		switch (errorCode) {
		case 1001:
			errRsId = R.string.mzw_install_notfound;
			break;
		case 1002:
			errRsId = R.string.mzw_install_apk_crcerror;
			break;
		case 1003:
			errRsId = R.string.mzw_install_data_crcerror;
			break;
		case 1004:
			errRsId = R.string.mzw_install_cpuerror;
			break;
		case 1006:
			errRsId = R.string.mzw_install_othererror;
			break;
		case 1007:
			errRsId = R.string.mzw_install_sdcardnotfound;
			break;
		case 1008:
			errRsId = R.string.mzw_install_densityerror;
			break;
		case 1009:
			errRsId = R.string.mzw_install_sdcard_notenough;
			break;
		case 1011:
			errRsId = R.string.mzw_install_sysversion_error;
			break;
		case 1014:
			errRsId = R.string.mzw_install_signature_fail;
			break;
		case 1016:
			errRsId = R.string.mzw_install_mkdir_temp_error;
			break;
		case 1017:
			errRsId = R.string.mzw_install_upzip_error;
			break;
		case 1018:
			errRsId = R.string.mzw_install_trans_manifest_error;
			break;
		case 1019:
			errRsId = R.string.mzw_install_upzip_error;
			break;
		default:
			break;
		}

		// -1 means no mapping, so the result is never null; an unmapped code returns "".
		if (errRsId != -1) {
			return context.getString(errRsId);
		} else {
			return "";
		}

	}

	/**
	 * 获取错误返回值
	 * 
	 * @param context
	 * @param errorCode
	 *            错误返回代码
	 **/
	public static String getErrorString(Context context, int errorCode) {

		// This table differs from getDetailErrorString: it adds 1013 (mount) and has no cases
		// for 1016 to 1019, which return "" here.
		int errRsId = -1;

		switch (errorCode) {
		case 1001:
			errRsId = R.string.mzw_install_new_not_found;
			break;
		case 1002:
			errRsId = R.string.mzw_install_new_apk_crc_error;
			break;
		case 1003:
			errRsId = R.string.mzw_install_new_data_crc_error;
			break;
		case 1004:
			errRsId = R.string.mzw_install_new_cpu_error;
			break;
		case 1006:
			errRsId = R.string.mzw_install_new_other_error;
			break;
		case 1007:
			errRsId = R.string.mzw_install_new_sdcard_notfound;
			break;
		case 1008:
			errRsId = R.string.mzw_install_new_density_error;
			break;
		case 1009:
			errRsId = R.string.mzw_install_new_sdcard_not_enough;
			break;
		case 1011:
			errRsId = R.string.mzw_install_new_sysversion_error;
			break;
		case 1013:
			errRsId = R.string.mzw_install_mount_fail;
			break;
		case 1014:
			errRsId = R.string.mzw_install_signature_fail;
			break;
		default:
			break;
		}

		if (errRsId != -1) {
			return context.getString(errRsId);
		} else {
			return "";
		}
	}

}
