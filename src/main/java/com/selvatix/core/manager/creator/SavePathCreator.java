package com.selvatix.core.manager.creator;

import com.selvatix.core.download.domain.Downloadable;

/**
 * Names the file a download is saved to, under the download base path.
 */
public interface SavePathCreator {
	String getSavePath(String basePath, Downloadable item);
}
