package com.selvatix.core.manager.databases;

import com.selvatix.core.download.domain.Downloadable;

import java.util.List;

/**
 * Result of loading the stored downloads: every row, or an error.
 */
public interface DatabaseLoadListener {
	void onLoaded(List<Downloadable> datas);

	void onError();
}
