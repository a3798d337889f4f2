/*
 * Holds one game or app record that plays three roles at once: an ORMLite table row keyed by
 * appid, a Parcelable passed between Android components, and a Downloadable handed to the download
 * code. Only fields marked @DatabaseField are stored in the table. writeToParcel and the Parcel
 * constructor carry a different, hand-picked set of fields, in one fixed order that both sides
 * must keep identical. State such as progress, speed, expand and the related-game lists is neither
 * stored nor parcelled. Equality and hashing rest on appid alone, so two records with the same
 * appid count as the same item in sets and maps.
 */
package com.selvatix.core.manager.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvatix.core.download.domain.Downloadable;
import com.selvatix.tv.market.domain.DownloadPaths;
import com.selvatix.tv.market.domain.FilePath;

import java.util.ArrayList;
import java.util.List;

/**
 * With no table name given, ORMLite takes the table name from the class; appid below is the
 * primary key, so each stored row is identified by its appid.
 */
@DatabaseTable
public class GameItem implements Parcelable, Downloadable {

    /**
     * Like tid, this is held only in memory: it is neither a database column nor written to the
     * parcel.
     */
    private int mid;
    private int tid;
    
    /**
     * 下载开始时间
     */
    @DatabaseField
    private long   downloadStartTime;
    
    /**
     * 下载的总耗时
     */
    @DatabaseField
    private long   downloadUseTime;

    /**
     * Held only in memory; it is neither stored nor parcelled, so it resets to false after
     * unparcelling.
     */
    private boolean expand;

    /**
     * Stored, parcelled and exposed through the Downloadable getter and setter below.
     */
    @DatabaseField
    private long   downloaderVersion;

    @DatabaseField
    private long   contentlength;

    @DatabaseField
    private long   unzipsize;               //应用解压后大小

    @DatabaseField
    private long   pathsize;                //应用每个路径所占大小

    @DatabaseField
    private long   driveTime;

    @DatabaseField
    private String category;                //应用类型

    /**
     * 用来标记游戏/应用的类型
     */
    @DatabaseField
    private int    type;

    /**
     * 由getDownloadPath接口返回的路径
     */
    @DatabaseField
    private String apkpath;

    @DatabaseField
    private boolean needLoadUrl;

    /**
     * SERIALIZABLE makes ORMLite store the whole array as one Java-serialized value in a single
     * column, not as a separate table; setScreenshot keeps screenCount equal to its length.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private String[] screenshot;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private String[] smallscreenshot;

    /**
     * setDrives keeps driveCount equal to this array's length, or 0 when the array is null.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    @Deprecated
    private String[] drives;                    //该游戏对应 百度网盘 分享的文件

    /**
     * Returned by getDriveUrl; it is not a column and is not parcelled.
     */
    private String drive_baidu;

    @DatabaseField
    private int driveType;

    /**
     * Held in memory only; it is lost on parcelling and never stored.
     */
    private String dataRootPath;

    @DatabaseField
    private boolean againDownload;

    @DatabaseField
    private int againTag;

    /**
     * Stored as a serialized value in the table and parcelled as a typed array, element by
     * element, through DownloadPaths' own Parcelable code.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private DownloadPaths[] downloadPaths;

    /**
     * Unlike downloadPaths, this array is parcelled but has no database column, so it is lost once
     * the record is reloaded from the table.
     */
    private DownloadPaths[] againDownloadPaths;

    @DatabaseField
    private int newest;
    /**
     * speed and progress are live download display values, kept only in memory; they are not
     * stored and not parcelled.
     */
    private String speed;

    private int progress;

    /**
     * Primary key and the value returned by getKey; it is also the only input to equals and
     * hashCode. Being boxed, it can be null, which writeToParcel sends as 0.
     */
    @DatabaseField(id = true)
    private Long    appid;
    // 包大小 byte
    @DatabaseField
    private Long    size;

    // 版本号
    @DatabaseField
    private int     versioncode;

    // 游戏标题
    @DatabaseField
    private String  title;

    @DatabaseField
    private String  version;

    // 下载量
    @DatabaseField
    private Integer downloadscount;

    // 上传时间
    @DatabaseField
    private String  updatetime;

    // 描述
    @DatabaseField
    private String  description;

    // 更新内容
    @DatabaseField
    private String  updateContent;

    /**
     * related, handlegame and firmgame are held only in memory; neither the table nor the parcel
     * carries them, so they are null after unparcelling.
     */
    private List<GameItem> related;

    private List<GameItem> handlegame;

    private List<GameItem> firmgame;

    // 游戏小图标
    @DatabaseField
    private String  iconpath;

    // 网页游戏地址
    @DatabaseField
    private String  weburl;

    // web session
    @DatabaseField
    private String  session;

    // 外链 实际下载地址
    @DatabaseField
    private String  realurl;

    /**
     * 游戏/应用的包名
     */
    @DatabaseField
    private String  packagename;

    /**
     * Parcelled as an int and stored as a column.
     */
    @DatabaseField
    private int     datapackcount;              //count of datapackages

    /**
     * 游戏语言
     */
    @DatabaseField
    private String  language;
    /**
     * 屏幕截图数目
     */
    @DatabaseField
    private int     screenCount;

    /**
     * 游戏的百度网盘数目
     */
    @DatabaseField
    private int     driveCount;

    /**
     * 文件保存的路径
     */
    @DatabaseField
    private String  savePath;

    /**
     * Stored and parcelled; it is written after the two DownloadPaths arrays.
     */
    @DatabaseField
    private String  signature;

    /**
     * getFileType returns an empty string in place of null.
     */
    @DatabaseField
    private String  fileType;                   //保存的文件格式
    @DatabaseField
    private String  defaultDownloadPath;

    /**
     * 是否是外存安装
     */
    @DatabaseField
    private boolean propOutCard;


     /**
     * 适配状态，-999未知
     */
    private int adaptation = -999;

    /**
     * Stored as one serialized value. getFiles stamps packagename into each element, and the
     * parcel always carries a list, empty when this is null.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<FilePath> files;

    /**
     * 是否有广告
     */
    private boolean haveAd;

    /**
     * haveAd and requireInternet are parcelled as 1 or 0 but have no database column.
     */
    private boolean requireInternet;        //下载需要连接服务器

    /**
     * Stored, and parcelled with null turned into an empty string.
     */
    @DatabaseField
    private String  attention;              //关注，是否有关注项

    /**
     * Stored in the table but not parcelled.
     */
    @DatabaseField
    private String logSessionId;

    /**
     * In memory only; it is not a column and not parcelled.
     */
    private long currentIntallSize;

    /**
     * In memory only; it is not stored and not parcelled.
     */
    private String mainAcitivtyName;        //主启动acitivty的类名
    public boolean isHaveAd() {
        return haveAd;
    }

    /**
     * ORMLite needs a no-argument constructor to build objects from query rows; all fields then
     * keep their defaults, with adaptation at -999.
     */
    public GameItem() {

    }

    public long getUnzipsize(){
       return  unzipsize;
    }
    public int getMid() {
        return mid;
    }

    public void setMid(int mid) {
        this.mid = mid;
    }

    public int getTid() {
        return tid;
    }

    public void setTid(int tid) {
        this.tid = tid;
    }

    /**
     * Declared among the methods; it has no column, but it is the last value in the parcel.
     */
    private String handleset;

    public String getHandleset() {
        return handleset;
    }

    public void setHandleset(String handleset) {
        this.handleset = handleset;
    }

    /**
     * It reads the same field as isDatainstallsdcard, so both pairs of accessors change one flag.
     */
    public boolean isPropOutCard() {
        return propOutCard;
    }

    public void setPropOutCard(boolean propOutCard) {
        this.propOutCard = propOutCard;
    }

    public void setHaveAd(boolean haveAd) {
        this.haveAd = haveAd;
    }

    public boolean isRequireInternet() {
        return requireInternet;
    }

    public void setRequireInternet(boolean requireInternet) {
        this.requireInternet = requireInternet;
    }

    public String getAttention() {
        return attention;
    }

    public void setAttention(String attention) {
        this.attention = attention;
    }

    public boolean isAgainDownload() {
        return againDownload;
    }

    public void setAgainDownload(boolean againDownload) {
        this.againDownload = againDownload;
    }

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    public int getAgainTag() {
        return againTag;
    }

    public void setAgainTag(int againTag) {
        this.againTag = againTag;
    }

    public void setUnzipsize(long unzipsize) {
        this.unzipsize = unzipsize;
    }

    public long getCurrentIntallSize() {

        return currentIntallSize;
    }

    public String getMainAcitivtyName() {
        return mainAcitivtyName;
    }

    public void setMainAcitivtyName(String mainAcitivtyName) {
        this.mainAcitivtyName = mainAcitivtyName;
    }

    public List<GameItem> getHandlegame() {
        return handlegame;
    }

    public void setHandlegame(List<GameItem> handlegame) {
        this.handlegame = handlegame;
    }

    public List<GameItem> getFirmgame() {
        return firmgame;
    }

    public void setFirmgame(List<GameItem> firmgame) {
        this.firmgame = firmgame;
    }

    public List<GameItem> getRelated() {
        return related;
    }

    public void setRelated(List<GameItem> related) {
        this.related = related;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDataRootPath() {
        return dataRootPath;
    }

    public void setDataRootPath(String dataRootPath) {
        this.dataRootPath = dataRootPath;
    }

    public long getPathsize() {
        return pathsize;
    }

    public void setPathsize(long pathsize) {
        this.pathsize = pathsize;
    }

    public void setCurrentIntallSize(long currentIntallSize) {
        this.currentIntallSize = currentIntallSize;
    }

    /**
     * Writes values in a fixed order that GameItem(Parcel) reads back one for one. Adding,
     * removing or reordering a write without the matching read shifts every later value. Fields
     * left out here, such as type, driveType, needLoadUrl, the prop controller flags, pathsize,
     * driveTime and oprateTime, come back at their Java defaults after unparcelling.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(downloadUseTime);
        dest.writeLong(downloadStartTime);
        // A null appid or size is sent as 0, so the reader gets 0L rather than null. A record with
        // no appid therefore arrives with appid 0 and is equal to any other record whose appid is
        // 0.
        dest.writeLong(appid == null ? 0 : appid);
        dest.writeLong(size == null ? 0 : size);

        dest.writeLong(downloaderVersion);

        dest.writeLong(contentlength);
        dest.writeInt(versioncode);

        dest.writeInt(adaptation);
        dest.writeInt(datapackcount);
        // A null download count becomes 0, so the rebuilt Integer is never null.
        dest.writeInt(downloadscount == null ? 0 : downloadscount);
        dest.writeInt(screenCount);
        dest.writeInt(driveCount);

        // These eight strings are written as they are; Parcel.writeString accepts null and
        // readString returns it, so null survives the round trip.
        dest.writeString(title);
        // Unlike the strings around it, a null language is sent as an empty string, so it comes
        // back as "" rather than null.
        dest.writeString(language == null ? "" : language);
        dest.writeString(savePath);
        dest.writeString(description);
        dest.writeString(apkpath);
        dest.writeString(iconpath);
        dest.writeString(packagename);
        dest.writeString(version);

        // From here on, each null string is sent as "", so the reader never sees null for these
        // five fields.
        dest.writeString(updatetime == null ? "" : updatetime);
        dest.writeString(weburl == null ? "" : weburl);
        dest.writeString(session == null ? "" : session);
        dest.writeString(updateContent == null ? "" : updateContent);
        dest.writeString(realurl == null ? "" : realurl);


        // A count comes before the array so that the reader can size its buffer before calling
        // readStringArray. A null or empty array writes only 0 and arrives as a zero-length array,
        // never null. For example, two screenshots write 2, then writeStringArray writes its own
        // length of 2 and the two strings.
        if (screenshot == null || screenshot.length == 0) {
            dest.writeInt(0);
        } else {
            dest.writeInt(screenshot.length);
            dest.writeStringArray(screenshot);
        }

        if (smallscreenshot == null || smallscreenshot.length == 0) {
            dest.writeInt(0);
        } else {
            dest.writeInt(smallscreenshot.length);
            dest.writeStringArray(smallscreenshot);
        }

        if (drives == null || drives.length == 0) {
            dest.writeInt(0);
        } else {
            dest.writeInt(drives.length);
            dest.writeStringArray(drives);
        }


        dest.writeString(fileType);
        dest.writeString(defaultDownloadPath);

        // Uses the same count-then-array layout as the string arrays, but writeTypedArray flattens
        // each element through DownloadPaths' own writeToParcel.
        if (downloadPaths == null || downloadPaths.length == 0) {
            dest.writeInt(0);
        } else {
            dest.writeInt(downloadPaths.length);
            dest.writeTypedArray(downloadPaths, flags);
        }

        // This array is parcelled even though it is not a column, so it survives passing between
        // components but not storage.
        if (againDownloadPaths == null || againDownloadPaths.length == 0) {
            dest.writeInt(0);
        } else {
            dest.writeInt(againDownloadPaths.length);
            dest.writeTypedArray(againDownloadPaths, flags);
        }

        dest.writeString(signature);

        // A null list is replaced by an empty one, so files is a non-null list after unparcelling;
        // writeList writes each FilePath through Parcel's generic value writer.
        dest.writeList(files == null ? new ArrayList<FilePath>() : files);

        // Booleans are sent as the ints 1 or 0, and the reader treats only 1 as true.
        dest.writeInt(propOutCard ? 1 : 0);
        dest.writeInt(newest);

        dest.writeString(category == null ? "" : category);
        dest.writeLong(unzipsize);
        dest.writeString(attention == null ? "" : attention);
        dest.writeInt(haveAd ? 1 : 0);
        dest.writeInt(requireInternet ? 1 : 0);

        // This is the last value written; any new field appended here must also be read after
        // handleset in the Parcel constructor.
        dest.writeString(handleset == null ? "" : handleset);

    }

    /**
     * Android looks up this static CREATOR to rebuild GameItem objects from a parcel; it delegates
     * to the Parcel constructor, and newArray only allocates an array of null slots.
     */
    public static final Parcelable.Creator<GameItem> CREATOR = new Parcelable
            .Creator<GameItem>() {
        @Override
        public GameItem createFromParcel(Parcel source) {
            return new GameItem(source);
        }

        @Override
        public GameItem[] newArray(int size) {
            return new GameItem[size];
        }
    };


    public int getProgress() {
        return progress;
    }

    public DownloadPaths[] getAgainDownloadPaths() {
        return againDownloadPaths;
    }

    public void setAgainDownloadPaths(DownloadPaths[] againDownloadPaths) {
        this.againDownloadPaths = againDownloadPaths;
    }

    public int getNewest() {
        return newest;
    }

    public void setNewest(int newest) {
        this.newest = newest;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Reads back exactly what writeToParcel wrote, in the same order. Fields not in the parcel
     * keep their default values, so type, driveType and similar fields stay 0 or false, while
     * adaptation is replaced by the parcelled value.
     */
    public GameItem(Parcel source) {
        downloadUseTime = source.readLong();
        downloadStartTime=source.readLong();
        appid = source.readLong();
        size = source.readLong();

        downloaderVersion = source.readLong();

        contentlength = source.readLong();
        versioncode = source.readInt();

        adaptation = source.readInt();
        datapackcount = source.readInt();
        // Autoboxing the read int means downloadscount is never null here, even when the sender
        // held null.
        downloadscount = source.readInt();
        screenCount = source.readInt();
        driveCount = source.readInt();

        title = source.readString();
        language = source.readString();
        savePath = source.readString();
        description = source.readString();
        apkpath = source.readString();
        iconpath = source.readString();
        packagename = source.readString();
        version = source.readString();

        updatetime = source.readString();
        weburl = source.readString();
        session = source.readString();
        updateContent = source.readString();
        realurl = source.readString();

        //读数组，普通数组的读取

        int length1 = source.readInt();
        // The count written ahead of each array decides between a zero-length array and one sized
        // to that count. readStringArray(String[]) fills an existing array and requires its length
        // to match the stored length, so the array must be sized first.
        if (length1 == 0) {
            this.screenshot = new String[0];
        } else {
            this.screenshot = new String[length1];
            source.readStringArray(screenshot);
        }

        int length2 = source.readInt();
        if (length2 == 0) {
            this.smallscreenshot = new String[0];
        } else {
            this.smallscreenshot = new String[length2];
            source.readStringArray(smallscreenshot);
        }

        int length3 = source.readInt();
        if (length3 == 0) {
            this.drives = new String[0];
        } else {
            this.drives = new String[length3];
            source.readStringArray(drives);
        }

        fileType = source.readString();
        defaultDownloadPath = source.readString();

        //自定义类型里面有字符串成员，这里需要这样读取

        int length4 = source.readInt();
        // readTypedArray fills the pre-sized array, rebuilding each element with
        // DownloadPaths.CREATOR.
        if (length4 == 0) {
            this.downloadPaths = new DownloadPaths[0];
        } else {
            this.downloadPaths = new DownloadPaths[length4];
            source.readTypedArray(downloadPaths, DownloadPaths.CREATOR);
        }

        int length5 = source.readInt();
        if (length5 == 0) {
            this.againDownloadPaths = new DownloadPaths[0];
        } else {
            this.againDownloadPaths = new DownloadPaths[length5];
            source.readTypedArray(againDownloadPaths, DownloadPaths.CREATOR);
        }

        signature = source.readString();

        // The FilePath class loader lets the generic list reader rebuild FilePath elements;
        // because the writer never sends null, this yields at least an empty list.
        files = source.readArrayList(FilePath.class.getClassLoader());

        // Only the value 1 gives true; the writer sends 1 or 0.
        propOutCard = source.readInt() == 1 ? true : false;

        newest = source.readInt();

        category = source.readString();
        unzipsize = source.readLong();
        attention = source.readString();
        haveAd = source.readInt() == 1 ? true : false;
        requireInternet = source.readInt() == 1 ? true : false;
        // This read is last, matching the final write in writeToParcel.
        handleset = source.readString();
    }

    public boolean isPropGameHandle() {
        return propGameHandle;
    }

    public void setPropGameHandle(boolean propGameHandle) {
        this.propGameHandle = propGameHandle;
    }

    public boolean isPropMouseController() {
        return propMouseController;
    }

    public void setPropMouseController(boolean propMouseController) {
        this.propMouseController = propMouseController;
    }

    public boolean isPropCommonController() {
        return propCommonController;
    }

    public void setPropCommonController(boolean propCommonController) {
        this.propCommonController = propCommonController;
    }

    public boolean isPropCustomController() {
        return propCustomController;
    }

    public void setPropCustomController(boolean propCustomController) {
        this.propCustomController = propCustomController;
    }

    public boolean isPropCamera() {
        return propCamera;
    }

    public void setPropCamera(boolean propCamera) {
        this.propCamera = propCamera;
    }

    public void setScreenCount(int screenCount) {
        this.screenCount = screenCount;
    }

    public void setDriveCount(int driveCount) {
        this.driveCount = driveCount;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public DownloadPaths[] getDownloadPaths() {
        return downloadPaths;
    }

    public void setDownloadPaths(DownloadPaths[] downloadPaths) {
        this.downloadPaths = downloadPaths;
    }

    public int getAdaptation() {
        return adaptation;
    }

    public void setAdaptation(int adaptation) {
        this.adaptation = adaptation;
    }

    public long getDriveTime() {
        return driveTime;
    }

    public void setDriveTime(long driveTime) {
        this.driveTime = driveTime;
    }

    @Override
    public String getRealurl() {
        return realurl;
    }

    @Override
    public void setRealurl(String realUrl) {
        this.realurl = realUrl;
    }

    @Override
    public int getDriveType() {
        return driveType;
    }

    public void setDriveType(int driveType) {
        this.driveType = driveType;
    }

    @Override
    public String[] getDrives() {
        return drives;
    }

    /**
     * It keeps driveCount in step with the array: three entries set it to 3, and null sets it to
     * 0.
     */
    public void setDrives(String[] drives) {
        this.drives = drives;
        this.driveCount = drives != null ? drives.length : 0;
    }

    public long getDownloadStartTime() {
        return downloadStartTime;
    }

    public void setDownloadStartTime(long downloadStartTime) {
        this.downloadStartTime = downloadStartTime;
    }

    @Override
    public long getDownloadUseTime() {
        return downloadUseTime;
    }

    @Override
    public void setDownloadUseTime(long downloadUseTime) {
        this.downloadUseTime = downloadUseTime;
    }

    @Override
    public String getSession() {
        return session;
    }

    @Override
    public void setSession(String session) {
        this.session = session;
    }

    public String getWeburl() {
        return weburl;
    }

    public void setWeburl(String weburl) {
        this.weburl = weburl;
    }

    public int getDatapackcount() {
        return datapackcount;
    }

    public void setDatapackcount(int datapackcount) {
        this.datapackcount = datapackcount;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    @Override
    public long getDownloaderVersion() {
        return downloaderVersion;
    }

    @Override
    public void setDownloaderVersion(long downloaderVersion) {
        this.downloaderVersion = downloaderVersion;
    }

    @Override
    public long getContentlength() {
        return contentlength;
    }

    @Override
    public void setContentlength(long contentlength) {
        this.contentlength = contentlength;
    }

    public int getVersioncode() {
        return versioncode;
    }

    public void setVersioncode(int versioncode) {
        this.versioncode = versioncode;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public void setType(int type) {
        this.type = type;
    }

    public Long getAppid() {
        return appid;
    }

    public void setAppid(Long appid) {
        this.appid = appid;
    }

    public String getUpdateContent() {
        return updateContent;
    }

    public void setUpdateContent(String updateContent) {
        this.updateContent = updateContent;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Integer getDownloadscount() {
        return downloadscount;
    }

    public void setDownloadscount(Integer downloadscount) {
        this.downloadscount = downloadscount;
    }

    public String getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String[] getScreenshot() {
        return screenshot;
    }

    /**
     * It keeps screenCount in step with the array: five entries set it to 5, and null sets it to
     * 0.
     */
    public void setScreenshot(String[] screenshot) {
        this.screenshot = screenshot;
        this.screenCount = screenshot != null ? screenshot.length : 0;
    }

    public String[] getSmallscreenshot() {
        return smallscreenshot;
    }

    public void setSmallscreenshot(String[] smallscreenshot) {
        this.smallscreenshot = smallscreenshot;
        this.screenCount = screenshot != null ? screenshot.length : 0;
    }

    public String getApkpath() {
        return apkpath;
    }

    public void setApkpath(String apkpath) {
        this.apkpath = apkpath;
    }

    public String getIconpath() {
        return iconpath;
    }

    public void setIconpath(String iconpath) {
        this.iconpath = iconpath;
    }

    @Override
    public String getPackagename() {
        return packagename;
    }

    public void setPackagename(String packagename) {
        this.packagename = packagename;
    }

    @Override
    public String getSavePath() {
        return savePath;
    }

    @Override
    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public void setNeedLoadUrl(boolean needLoadUrl) {
        this.needLoadUrl = needLoadUrl;
    }

    /**
     * Builds a record that has only a package name. Its appid stays null, so by equals it matches
     * every other record whose appid is null.
     */
    public GameItem(String packagename) {
        this.packagename = packagename;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "GameItem [appid=" + appid + ", packagename=" + packagename + "]";
    }

    /**
     * The hash depends only on appid, matching equals. For example, appid 5 gives 31 * 1 + 5 = 36,
     * and a null appid gives 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((appid == null) ? 0 : appid.hashCode());
        return result;
    }

    /**
     * Two records are equal when they have the same runtime class and equal appid values, or both
     * have a null appid; every other field is ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        GameItem other = (GameItem) obj;
        if (appid == null) {
            if (other.appid != null)
                return false;
        } else if (!appid.equals(other.appid))
            return false;
        return true;
    }

    /**
     * The Downloadable download path is the stored apkpath; no separate field holds it.
     */
    @Override
    public String getDownloadPath() {
        return apkpath;
    }

    /**
     * Returns appid as the download key; it may be null for a record built without one.
     */
    @Override
    public Object getKey() {
        return appid;
    }

    /**
     * The operate time is stored as a column but is not parcelled.
     */
    @Override
    public void setOperateTime(long oprateTime) {
        this.oprateTime = oprateTime;
    }

    @Override
    public long getOperateTime() {
        return oprateTime;
    }

    public void setDefaultDownloadPath(String defaultDownloadPath) {
        this.defaultDownloadPath = defaultDownloadPath;
    }

    @Override
    public String getDefaultDownloadPath() {
        return defaultDownloadPath;

    }

    /**
     * Returns an empty string in place of null, so callers can compare or concatenate it without a
     * null check.
     */
    @Override
    public String getFileType() {
        return fileType == null ? "" : fileType;
    }

    @Override
    public boolean needLoadUrl() {
        return needLoadUrl;
    }

    /**
     * Before returning, writes this item's current packagename into every FilePath in the list.
     * The elements are changed in place on each call, and the same list object is returned; null
     * is returned when files is null.
     */
    public ArrayList<FilePath> getFiles() {
        if(files != null && !files.isEmpty()) {
            for(FilePath filePath : files){
                filePath.setPackageName(packagename);// 补上包名
            }
        }
        return files;
    }


    public void setFiles(ArrayList<FilePath> files) {
        this.files = files;
    }

    @Override
    public String getDriveUrl() { //获取百度网盘外链地址
        return drive_baidu;
    }

    /**
     * Another name for propOutCard; the getter and setter here read and write the same field as
     * isPropOutCard and setPropOutCard.
     */
    public boolean isDatainstallsdcard() {
        return propOutCard;
    }

    public void setDatainstallsdcard(boolean datainstallsdcard) {
        this.propOutCard = datainstallsdcard;
    }


    /**
     * This and the four controller flags below are stored as columns but are not parcelled, so
     * they read as false after unparcelling.
     */
    @DatabaseField
    private boolean propGameHandle;

    @DatabaseField
    private boolean propMouseController;   //是否使用鼠标


    @DatabaseField
    private boolean propCommonController;  //该游戏是否使用通用手柄


    @DatabaseField
    private boolean propCustomController;  //该游戏是否使用游戏本身手柄


    @DatabaseField
    private boolean propCamera;            //该游戏是否使用摄像头


    /**
     * Backs setOperateTime and getOperateTime from Downloadable.
     */
    @DatabaseField
    private long oprateTime;

    public String getLogSessionId() {
        return logSessionId;
    }

    public void setLogSessionId(String logSessionId) {
        this.logSessionId = logSessionId;
    }

    /**
     * firstInstallTime is held only in memory; it is not a column and is not parcelled.
     */
    public long getFirstInstallTime() {
        return firstInstallTime;
    }

    public void setFirstInstallTime(long firstInstallTime) {
        this.firstInstallTime = firstInstallTime;
    }

    /**
     * 第一次安装成功时间
     */

    private long firstInstallTime;
}
