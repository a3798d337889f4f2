/*
 * Contract for a download engine over a list of TaskItem entries: configure the listener, update
 * rate and tasks, then start, stop or cancel, and query running state, error code and current
 * length.
 */
package com.selvatix.core.download;

import com.selvatix.core.download.domain.TaskItem;

import java.util.LinkedList;

public interface Downloader<T> {
	public void setListener(FileDownloadListener<T> listener);
	public void setUpdateRate(long updateRate);
	public void setTasks(LinkedList<TaskItem> tasks);
	public LinkedList<TaskItem> getTasks();
	public void start();
	public void stop();
	public void cancel();
	public boolean isRunning();
	public boolean isError();
	public int getErrorCode();
	public long getCurrrentLength();
}
