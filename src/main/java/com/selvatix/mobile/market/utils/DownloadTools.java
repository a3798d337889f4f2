/*
 * Maps downloader error codes to string resource ids for download-failure messages.
 * getErrorStringId groups the server-status, connection and host failures under one generic
 * network message and gives a specific message for each remaining known code. Any code it does not
 * list gets the generic other message, so every path assigns a resource id.
 */
package com.selvatix.mobile.market.utils;

import com.selvatix.core.download.domain.DownloaderConstants;
import com.selvatix.mobile.market.R;

public class DownloadTools {
	/**
	 * Description: 获取错误提示字符串ID
	 */
	public static int getErrorStringId(int errorCode) {
        // The initial 0 is always overwritten, because every case, including default, assigns a
        // value.
        int strId = 0;
        switch (errorCode) {
        // The 400-status code maps to the resource named mzw_download_error_404.
        case DownloaderConstants.ERROR_CODE_NETWORK_STATUS_400:
        	strId = R.string.mzw_download_error_404;
        	break;
        // Five codes fall through to one generic network message; another code can join this group
        // as a bare case label with no break of its own.
        case DownloaderConstants.ERROR_CODE_NETWORK_STATUS_500:
        case DownloaderConstants.ERROR_CODE_NETWORK_STATUS_OTHER:
        case DownloaderConstants.ERROR_CODE_NETWORK_ENTITY_NULL:
        case DownloaderConstants.ERROR_CODE_NETWORK_CONN_ERROR:
        case DownloaderConstants.ERROR_CODE_NETWORK_NOT_HOST:
        	strId = R.string.mzw_download_error_network;
        	break;
        case DownloaderConstants.ERROR_CODE_NETWORK_STATUS_300:
        	strId = R.string.mzw_download_error_resource_error;
        	break;
        case DownloaderConstants.ERROR_CODE_NETWORK_NO_LENGTH:
        	strId = R.string.mzw_download_error_nolength;
        	break;
        // The network I/O code and ERROR_CODE_LOCAL_FILE_RW_ERROR below both show the storage-save
        // message.
        case DownloaderConstants.ERROR_CODE_NETWORK_IO_ERROR:
        	strId = R.string.mzw_download_error_sdcard_save;
        	break;
        case DownloaderConstants.ERROR_CODE_NETWORK_NOT_FULL:
        	strId = R.string.mzw_download_error_not_full;
        	break;
        case DownloaderConstants.ERROR_CODE_NETWORK_TIMEOUT:
        	strId = R.string.mzw_download_error_timeout;
        	break;
        case DownloaderConstants.ERROR_CODE_NETWORK_DISABLE:
        	strId = R.string.mzw_download_error_network_disable;
        	break;
        case DownloaderConstants.ERROR_CODE_NETWORK_OTHER:
        	strId = R.string.mzw_download_error_other;
        	break;
        case DownloaderConstants.ERROR_CODE_URL_ERROR:
        	strId = R.string.mzw_download_error_url;
        	break;
        case DownloaderConstants.ERROR_CODE_LOCAL_FILENOTFOUND:
        	strId = R.string.mzw_download_error_sdcard_filenotfound;
        	break;
        case DownloaderConstants.ERROR_CODE_LOCAL_VCODE:
        	strId = R.string.mzw_download_error_vcode_empty;
        	break;
		case DownloaderConstants.ERROR_CODE_LOCAL_FILE_RW_ERROR:
			strId = R.string.mzw_download_error_sdcard_save;
			break;
        case DownloaderConstants.ERROR_CODE_LOCAL_SDCARD_UNMOUNTED:
        	strId = R.string.mzw_download_error_sdcard_notfound;
        	break;
        case DownloaderConstants.ERROR_CODE_LOCAL_SDCARD_NOTSPACE:
        	strId = R.string.mzw_download_error_sdcard_notenough;
        	break;
        // A null save path shows the same generic message as the default branch.
        case DownloaderConstants.ERROR_CODE_LOCAL_SAVEPATHNULL:
        	strId = R.string.mzw_download_error_other;
        	break;
        case DownloaderConstants.ERROR_CODE_LOCAL_MKDIRS:
        	strId = R.string.mzw_download_error_sdcard_mkdirs;
        	break;
        // Any code not listed above, such as an unknown value, gets the generic other message
        // instead of 0.
        default:
        	strId = R.string.mzw_download_error_other;
        	break;
        }
        return strId;
	}


	
}
