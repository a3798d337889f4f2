/*
 * Mutable record for one download, pairing a Downloadable item with its download and install
 * state: status, 0-100 progress, size, speed and timing samples, error code and message, and
 * display text. Fields marked transient (wake lock, downloader task, install task, view holder)
 * are skipped by Java serialization and come back null after deserialization, so they must be set
 * again before use. Identity rests on the item alone, and the path and URL methods of DownloadPath
 * and Installable forward to that item.
 */
package com.selvatix.core.manager;

import android.os.PowerManager;

import com.selvatix.core.download.Downloader;
import com.selvatix.core.download.domain.DownloadPath;
import com.selvatix.core.download.domain.Downloadable;
import com.selvatix.core.download.domain.Installable;
import com.selvatix.core.install.InstallTask;
import com.selvatix.core.manager.domain.DownloadStatus;
import com.selvatix.core.manager.domain.InstallStatus;
import com.selvatix.core.manager.domain.ViewHolder;

import java.io.Serializable;

/**
 * 游戏下载管理中的对象<br/>
 * <p>
 */
public class ManagerBean implements DownloadPath, Serializable, Installable{

    /**
     * Fixed at 1 so saved instances still deserialize; changing it makes earlier serialized forms
     * fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private int cdnType;

    /**
     * Transient, so it is never saved and is null on a deserialized bean until setWakeLock is
     * called again.
     */
    private transient PowerManager.WakeLock wakeLock;

    /**
     * Starts as the enum constant InstallStatus.NULL rather than a Java null, so a fresh bean's
     * getInstallStatus can be compared without a null check.
     */
    private InstallStatus installStatus = InstallStatus.NULL;

    /**
     * 最近一次预估的下载速度，单位为B/s
     */
    private long previousSpeed;

    private String previousSpeedText;

    private long previousProgress;

    /**
     * 开始下载时的时间
     */
    private long downloadStartTime;

    /**
     * 开始下载时已下载的文件大小
     */
    private long startLength;

    /**
     * 最近一次下载中进度变化时的时间
     */
    private long updateTime;

    private long startTime;

    private boolean verify;

    private boolean silent;//是否为静默下载

    private boolean restart;//下载时是否需要重启安装

    private Object tag;

    private String installBasePath;

    private long size;

    private String currentLoaded;

    /**
     * 下载进度 0-100
     */
    private int progress;

    private int errorCode;

    /**
     * Starts as an empty string rather than null, so this text and previousSizeText can be shown
     * or concatenated before the first update.
     */
    private String previousPercentText = "";

    private String previousSizeText = "";

    private transient InstallTask installTask;

    private long previousLen;

    private long previousTime;


    /**
     * Transient like the wake lock: a restored bean holds no downloader until setTask is called.
     */
    private transient Downloader<ManagerBean> task;

    /**
     * 错误信息描述
     */
    private String errorMsg;

    /**
     * The only field used by equals and hashCode, and the target of every delegated path and URL
     * method.
     */
    private Downloadable item;

    private transient ViewHolder holder;

    /**
     * 下载状态
     */
    private DownloadStatus status;

    private int type;

    /**
     * 构建方法类
     *
     * @param type
     * @param status
     * @param item
     */

    public ManagerBean(int type, DownloadStatus status, Downloadable item) {
        // Only status, item and type are set here; the other fields keep Java defaults (0, false,
        // null), apart from installStatus (NULL) and the two text fields ("").
        super();
        this.status = status;
        this.item = item;
        this.type = type;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * No range check here; keeping the value within 0-100 is up to the caller.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getInstallBasePath() {
        return installBasePath;
    }

    public void setInstallBasePath(String installBasePath) {
        this.installBasePath = installBasePath;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public int getCdnType() {
        return cdnType;
    }

    public void setCdnType(int cdnType) {
        this.cdnType = cdnType;
    }

    public long getStartLength() {
        return startLength;
    }

    public void setStartLength(long startLength) {
        this.startLength = startLength;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public long getSize() {
        return size;
    }

    @Override
    public void setSize(long size) {
        this.size = size;
    }

    /**
     * @return the silent
     */
    public boolean isSilent() {
        return silent;
    }

    /**
     * @param silent the silent to set
     */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /**
     * @return the restart
     */
    public boolean isRestart() {
        return restart;
    }

    /**
     * @param restart the restart to set
     */
    public void setRestart(boolean restart) {
        this.restart = restart;
    }

    public long getDownloadStartTime() {
        return downloadStartTime;
    }

    public void setDownloadStartTime(long downloadStartTime) {
        this.downloadStartTime = downloadStartTime;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public boolean isVerify() {
        return verify;
    }

    public void setVerify(boolean verify) {
        this.verify = verify;
    }

    public PowerManager.WakeLock getWakeLock() {
        return wakeLock;
    }

    public void setWakeLock(PowerManager.WakeLock wakeLock) {
        this.wakeLock = wakeLock;
    }

    public String getCurrentLoaded() {
        return currentLoaded;
    }

    public void setCurrentLoaded(String currentLoaded) {
        this.currentLoaded = currentLoaded;
    }

    public long getPreviousSpeed() {
        return previousSpeed;
    }

    public void setPreviousSpeed(long previousSpeed) {
        this.previousSpeed = previousSpeed;
    }

    public String getPreviousSpeedText() {
        return previousSpeedText;
    }

    public void setPreviousSpeedText(String previousSpeedText) {
        this.previousSpeedText = previousSpeedText;
    }

    public int getType() {
        return type;
    }


    public void setType(int type) {
        this.type = type;
    }

    public InstallStatus getInstallStatus() {
        return installStatus;
    }

    public void setInstallStatus(InstallStatus installStatus) {
        this.installStatus = installStatus;
    }

    public InstallTask getInstallTask() {
        return installTask;
    }

    public void setInstallTask(InstallTask installTask) {
        this.installTask = installTask;
    }

    /*
     *
     * 实现原则：只要item相同，就认为ManagerBean也相同
     */
    @Override
    public int hashCode() {
        // Mixes only the item's hash, keeping this consistent with equals; for example, a null
        // item gives 31 * 1 + 0 = 31.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((item == null) ? 0 : item.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match, so a subclass instance never equals a plain ManagerBean, even with
        // the same item.
        if (getClass() != obj.getClass())
            return false;
        ManagerBean other = (ManagerBean) obj;
        // Two beans whose items are both null count as equal.
        if (item == null) {
            if (other.item != null)
                return false;
        } else if (!item.equals(other.item))
            return false;

        // Status, progress and every other field are ignored, so a bean with new progress still
        // matches its earlier copy in lists and maps.
        return true;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public ViewHolder getHolder() {
        return holder;
    }

    public void setHolder(ViewHolder holder) {
        this.holder = holder;
    }

    public long getPreviousProgress() {
        return previousProgress;
    }

    public void setPreviousProgress(long previousProgress) {
        this.previousProgress = previousProgress;
    }

    public String getPreviousPercentText() {
        return previousPercentText;
    }

    public void setPreviousPercentText(String previousPercentText) {
        this.previousPercentText = previousPercentText;
    }

    public String getPreviousSizeText() {
        return previousSizeText;
    }

    public void setPreviousSizeText(String previousSizeText) {
        this.previousSizeText = previousSizeText;
    }

    public long getPreviousLen() {
        return previousLen;
    }

    public void setPreviousLen(long previousLen) {
        this.previousLen = previousLen;
    }

    public long getPreviousTime() {
        return previousTime;
    }

    public void setPreviousTime(long previousTime) {
        this.previousTime = previousTime;
    }

    public Downloader<ManagerBean> getTask() {
        return task;
    }

    public void setTask(Downloader<ManagerBean> task) {
        this.task = task;
    }

    @Override
    public Downloadable getItem() {
        return item;
    }

    /**
     * Changing the item changes hashCode and equals, so a bean used in a hash-based collection
     * cannot be found there after this call.
     */
    public void setItem(Downloadable item) {
        this.item = item;
    }

    public DownloadStatus getStatus() {
        return status;
    }

    public void setStatus(DownloadStatus status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Prints only selected fields; task is included, so its own toString appears in the
        // output.
        return "ManagerBean [status=" + status + ", item=" + item + ", task=" + task + ", previousLen="
                + previousLen + ", previousSpeedText=" + previousSpeedText + ", previousSpeed=" + previousSpeed
                + ", errorMsg=" + errorMsg + ", downloadStartTime=" + downloadStartTime + ", size=" + size + "]";
    }

    @Override
    public String getDefaultDownloadPath() {
        // Forwards to the item; a null item makes this and the methods below throw
        // NullPointerException.
        return item.getDefaultDownloadPath();
    }

    @Override
    public String getDriveUrl() {
        return item.getDriveUrl();
    }

    @Override
    public String[] getDrives() {
        return item.getDrives();
    }

    @Override
    public String getRealurl() {
        return item.getRealurl();
    }

    @Override
    public void setRealurl(String realurl) {
        // Writes through to the item itself, so the new URL is seen by anything else holding the
        // same item object.
        item.setRealurl(realurl);
    }

    @Override
    public int getDriveType() {
        return item.getDriveType();
    }

    @Override
    public String getFileType() {
        return item.getFileType();
    }

    @Override
    public boolean needLoadUrl() {
        return item.needLoadUrl();
    }
}
