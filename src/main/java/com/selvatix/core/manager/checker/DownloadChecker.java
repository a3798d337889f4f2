/*
 * Pre-download check contract: given context, item and manager, it returns a CheckErrorStatus
 * naming the blocking problem.
 */
package com.selvatix.core.manager.checker;

import android.content.Context;

import com.selvatix.core.download.domain.Downloadable;
import com.selvatix.core.manager.DownloadManager;

public interface DownloadChecker {

	public CheckErrorStatus check(Context context, Downloadable item,
			DownloadManager manager);

}
