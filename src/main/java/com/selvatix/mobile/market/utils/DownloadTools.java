package com.selvatix.mobile.market.utils;

import com.selvatix.mobile.market.R;

public class DownloadTools {
	/**
	 * Description: 获取错误提示字符串ID
	 */
	public static int getErrorStringId(int errorCode) {
        int strId = 0;
        switch (errorCode) {
        case -3001:
        	strId = R.string.mzw_download_error_404;
        	break;
        case -3002:
        // These transport failures share one network message.
        case -3004:
        case -3005:
        case -3007:
        case -3011:
        	strId = R.string.mzw_download_error_network;
        	break;
        case -3003:
        	strId = R.string.mzw_download_error_resource_error;
        	break;
        case -3006:
        	strId = R.string.mzw_download_error_nolength;
        	break;
        case -3008:
        	strId = R.string.mzw_download_error_sdcard_save;
        	break;
        case -3009:
        	strId = R.string.mzw_download_error_not_full;
        	break;
        case -3010:
        	strId = R.string.mzw_download_error_timeout;
        	break;
        case -3012:
        	strId = R.string.mzw_download_error_network_disable;
        	break;
        case -3013:
        	strId = R.string.mzw_download_error_other;
        	break;
        case -3015:
        	strId = R.string.mzw_download_error_url;
        	break;
        case -4005:
        	strId = R.string.mzw_download_error_sdcard_filenotfound;
        	break;
        case -4009:
        	strId = R.string.mzw_download_error_vcode_empty;
        	break;
		// Shares the save-failure message with -3008.
		case -4010:
			strId = R.string.mzw_download_error_sdcard_save;
			break;
        case -4001:
        	strId = R.string.mzw_download_error_sdcard_notfound;
        	break;
        case -4002:
        	strId = R.string.mzw_download_error_sdcard_notenough;
        	break;
        case -4003:
        	strId = R.string.mzw_download_error_other;
        	break;
        case -4004:
        	strId = R.string.mzw_download_error_sdcard_mkdirs;
        	break;
        default:
        	strId = R.string.mzw_download_error_other;
        	break;
        }
        return strId;
	}


	
}
