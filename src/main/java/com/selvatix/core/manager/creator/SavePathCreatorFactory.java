package com.selvatix.core.manager.creator;

import com.selvatix.core.download.domain.Downloadable;

/**
 * Gives the save path creator for a downloader version. Every version names a file
 * "<base><package>_<millis>.<fileType>", e.g. "/sdcard/selvatix/downloads/com.x_1433414829934.apk";
 * the base must end with a separator.
 */
public class SavePathCreatorFactory {

	private static SavePathCreatorFactory INSTANCE;

	private final SavePathCreator creator = new SavePathCreator() {
		@Override
		public String getSavePath(String basePath, Downloadable item) {
			return basePath + item.getPackagename() + "_" + System.currentTimeMillis() + "." + item.getFileType();
		}
	};

	private SavePathCreatorFactory() {
	}

	public static synchronized SavePathCreatorFactory getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new SavePathCreatorFactory();
		}
		return INSTANCE;
	}

	public SavePathCreator getDownloader(int version) {
		return creator;
	}
}
