/*
 * Drives a RecyclerView ranking list in which position 0 is a placeholder header, position 1 is a
 * week/month/total tab bar, and each later position shows datas[position - 2] as a game row.
 * Binding a game row reads install state from MobileUtils and ApplicationStore and download state
 * from the shared DownloadManager to choose the button label, the colours and which of two row
 * layouts is visible. Taps on a row's download button return to this adapter's onClick, which
 * checks the same states again and then opens, resumes, stops, installs, updates or starts a
 * download. Tab taps restyle the three tab labels first and are then passed to the listener given
 * through setOrderRankListener.
 */
package com.selvatix.mobile.market.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvatix.core.manager.DownloadManager;
import com.selvatix.core.manager.DownloadManagerImpl;
import com.selvatix.core.manager.InstallManagerImpl;
import com.selvatix.core.manager.ManagerBean;
import com.selvatix.core.manager.domain.DownloadStatus;
import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.core.utils.MobileUtils;
import com.selvatix.mobile.market.KyxMobileApplication;
import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.handler.EnvCheckUtils;
import com.selvatix.mobile.market.utils.GameApkConbineManage;
import com.selvatix.mobile.market.utils.ImageLoaderUtil;
import com.selvatix.mobile.market.utils.KyxUtils;
import com.selvatix.mobile.market.utils.ViewUtils;
import com.selvatix.mobile.market.utils.uninstall.ApplicationStore;
import com.selvatix.mobile.market.utils.update.GameUpdateManageImpl;
import com.selvatix.mobile.market.utils.update.UpdateService;

import java.util.ArrayList;

/**
 * Acts as the click listener for every game row's download button, and relies on the button's tag
 * holding the GameItem set during binding.
 */
public class RankAdapter extends RecyclerView.Adapter<RankAdapter.ViewHolder> implements View.OnClickListener{

    /**
     * Games in rank order; adapter position p maps to index p - 2. A null list leaves only the two
     * header rows.
     */
    private ArrayList<GameItem> datas;

    /**
     * View types returned by getItemViewType; ViewHolder uses the same values to decide which
     * child views to look up.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_RANK_HEADER = 2;

    private Context mContext;

    /**
     * Download and install managers are singletons taken from the application-wide context rather
     * than from mContext.
     */
    private DownloadManager dm;
    private InstallManagerImpl mInstallManager;
    /**
     * Arguments to viewStateSwitch: DOWNLOAD shows the progress layout and hides the info layout,
     * NORMAL does the reverse.
     */
    private static final int DOWNLOAD = 256;
    private static final int NORMAL = 257;

    private OnItemClickListener itemClickListener;

    /**
     * Handles taps on the three rank tabs. The tapped view's tag is the rank header ViewHolder,
     * set when position 1 is bound.
     */
    private View.OnClickListener rankListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            // All three labels are reset to dark text on a transparent background first, so after
            // the switch only the label matching the tapped view id is highlighted.
            int color333 = mContext.getResources().getColor(R.color.kyx_333333);
            int colorfff = mContext.getResources().getColor(R.color.kyx_ffffff);
            holder.weekText.setTextColor(color333);
            holder.monthText.setTextColor(color333);
            holder.totalText.setTextColor(color333);
            holder.weekText.setBackgroundResource(android.R.color.transparent);
            holder.monthText.setBackgroundResource(android.R.color.transparent);
            holder.totalText.setBackgroundResource(android.R.color.transparent);
            switch (v.getId()){
                case R.id.week_rank_layout:
                    holder.weekText.setBackgroundResource(R.drawable.download_def_bg);
                    holder.weekText.setTextColor(colorfff);
                    break;
                case R.id.month_rank_layout:
                    holder.monthText.setBackgroundResource(R.drawable.download_def_bg);
                    holder.monthText.setTextColor(colorfff);
                    break;
                case R.id.total_rank_layout:
                    holder.totalText.setBackgroundResource(R.drawable.download_def_bg);
                    holder.totalText.setTextColor(colorfff);
                    break;
                default:break;
            }
            // Restyling happens before forwarding, so the outer listener receives the tab view
            // itself and can tell the tabs apart by v.getId().
            if (orderRankListener != null){
                orderRankListener.onClick(v);
            }
        }
    };

    /**
     * Receives tab taps after rankListener has restyled the labels; while it is null, taps only
     * change the styling.
     */
    private View.OnClickListener orderRankListener;

    public void setOrderRankListener(View.OnClickListener orderRankListener) {
        this.orderRankListener = orderRankListener;
    }

    /**
     * Stores the list and context as given; the managers come from the application context.
     */
    public RankAdapter(ArrayList<GameItem> datas, Context mContext){
        this.datas = datas;
        this.mContext = mContext;
        dm = DownloadManagerImpl.getInstance(KyxMobileApplication.mContext);
        mInstallManager = InstallManagerImpl.getInstance(KyxMobileApplication.mContext);
    }


    /**
     * Only replaces the list reference; the caller has to notify the adapter for the RecyclerView
     * to rebind.
     */
    public void setDatas(ArrayList<GameItem> datas) {
        this.datas = datas;
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Game rows are inflated against the parent without attaching; the placeholder and rank header
     * are inflated with View.inflate and no parent.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        if (viewType == TYPE_ITEM) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rank, parent, false);
        }
        if (viewType == TYPE_HEADER) {
            view = View.inflate(parent.getContext(), R.layout.view_header_placeholder, null);
        }if (TYPE_RANK_HEADER == viewType){
            view = View.inflate(parent.getContext(), R.layout.item_rank_header, null);
        }
        // Runs on every view type before the holder looks up its child views.
        ViewUtils.relayoutViewHierarchy(view);
        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The placeholder header has nothing to bind.
        if (position == 0)
            return;

        // The rank header only needs click wiring; each tab view carries the holder as its tag so
        // rankListener can reach all three labels.
        if (position == 1){
            holder.monthView.setOnClickListener(rankListener);
            holder.monthView.setTag(holder);
            holder.weekView.setOnClickListener(rankListener);
            holder.weekView.setTag(holder);
            holder.totalView.setOnClickListener(rankListener);
            holder.totalView.setTag(holder);
            return;
        }

        // The badge depends only on the position, so it is set before the item is read.
        rankTag(holder, position);

        // The offset of two skips both header rows: position 2 shows datas.get(0), position 5
        // shows datas.get(3).
        final GameItem item = datas.get(position - 2);
        // A new listener is attached on each bind so that it captures this bind's item and
        // position; the item is put in the tapped view's tag before the callback runs.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setTag(item);
                itemClickListener.onItemClick(v, position);
            }
        });
        holder.titleText.setText(item.getTitle());

        String iconpath = item.getIconpath();
        // The icon view's tag remembers the last URL loaded into it; when a recycled holder
        // already shows the same URL, the load is skipped.
        if (!TextUtils.isEmpty(iconpath)) {
            if (holder.iconImg != null) {
                String imageUrl = (String) holder.iconImg.getTag();
                if (!iconpath.equals(imageUrl)) {
                    holder.iconImg.setTag(iconpath);
                    ImageLoaderUtil.displayImage(iconpath, holder.iconImg, null);
                }
            } else {
                holder.iconImg.setImageResource(R.drawable.icon_def_130);
            }
        } else {
            // Clearing the tag ensures that the next non-empty URL bound to this holder is loaded
            // again.
            holder.iconImg.setTag(null);
            holder.iconImg.setImageResource(R.drawable.icon_def_130);
        }

        // Byte count rendered as a short size string by the platform Formatter; getSize() has to
        // be non-null for longValue.
        holder.sizeText.setText("" + Formatter.formatFileSize(KyxMobileApplication.mContext, item.getSize().longValue
                ()));
        holder.dateText.setText(item.getUpdatetime());
        String desc;
        // A null description becomes empty text; the text is parsed as HTML, so markup is rendered
        // instead of shown.
        if (item.getDescription() == null){
            desc = "";
        }else {
            desc = item.getDescription();
        }
        CharSequence descChar = Html.fromHtml(desc);
        holder.descText.setText(descChar);
        holder.categoryText.setText("" + item.getCategory());
        // The button's listener is the adapter itself, so the tag is how onClick learns which game
        // was tapped.
        holder.downloadBtn.setTag(item);

        // Starts from the info layout, which the installed-and-current case below keeps when it
        // returns early.
        viewStateSwitch(holder, NORMAL);
        //是否已经安装

        boolean isUpdate = false;
        // For an installed game, a missing local record (version -1) or a local version code at
        // least the item's counts as current: the button shows Open and binding stops. Local 12
        // against remote 12 gives Open; local 11 against remote 12 goes on with isUpdate set.
        if (MobileUtils.isInstalled(mContext, item.getPackagename())) {
            GameItem localGame = ApplicationStore.getInstance().getLocalGame(item.getPackagename());
            int localVersionCode = -1;
            if (localGame != null) {
                localVersionCode = localGame.getVersioncode();
            }
            if (localVersionCode == -1 || localVersionCode >= item.getVersioncode()) {
                holder.downloadBtn.setTextColor(mContext.getResources().getColor(R.color.kyx_333333));
                holder.downloadBg.setBackgroundResource(R.drawable.pause_def_bg);
                holder.downloadBtn.setText(R.string.open_btn);
                return;
            }
            isUpdate = true;
        }
        // 是否在下载中、下载完成待安装
        viewStateSwitch(holder, DOWNLOAD);

        // From here the row shows the download layout, and the branches below restyle it according
        // to the manager's status for this item.
        final ManagerBean downloadBean = dm.getDownloadBean(item);
        DownloadStatus status = dm.getStatus(item);
        // White text on the download background is the default, and most status branches override
        // it.
        int color = mContext.getResources().getColor(R.color.kyx_ffffff);
        holder.downloadBtn.setTextColor(color);
        holder.downloadBg.setBackgroundResource(R.drawable.download_def_bg);
        // Paused: the bar switches to the pause drawable and shows the saved percentage out of a
        // maximum of 100.
        if (status == DownloadStatus.STOPED) {
            //继续
            holder.downloadBtn.setText(R.string.continue_btn);
            holder.stateText.setText(R.string.paused_btn);
            holder.downloadBg.setBackgroundResource(R.drawable.pause_def_bg);
            holder.downloadBtn.setTextColor(mContext.getResources().getColor(R.color.kyx_333333));
            int stateColor = mContext.getResources().getColor(R.color.kyx_999999);
            holder.stateText.setTextColor(stateColor);
            Drawable progressDrawable = mContext.getResources().getDrawable(R.drawable.pause_progressbar);
            holder.downloadProgress.setProgressDrawable(progressDrawable);
            int progress = downloadBean.getProgress();
            holder.downloadProgress.setMax(100);
            holder.downloadProgress.setProgress(progress);
        } else if (status == DownloadStatus.ERROR) {
            //重新下载
            holder.downloadBg.setBackgroundResource(R.drawable.pause_def_bg);
            holder.downloadBtn.setText(R.string.redownload_btn);
            holder.downloadBtn.setTextColor(mContext.getResources().getColor(R.color.kyx_333333));
            holder.stateText.setText(R.string.error_btn);
            // After an error the bar is emptied and the label reports the failure next to a
            // Redownload button.
            holder.downloadProgress.setProgress(0);
            int stateColor = mContext.getResources().getColor(R.color.kyx_999999);
            holder.stateText.setTextColor(stateColor);
        } else if (status == DownloadStatus.STARTED || status == DownloadStatus.STARTING) {
            //暂停
            holder.downloadBtn.setTextColor(mContext.getResources().getColor(R.color.kyx_333333));
            holder.downloadBg.setBackgroundResource(R.drawable.pause_def_bg);
            Drawable progressDrawable = mContext.getResources().getDrawable(R.drawable.downloading_progressbar);
            holder.downloadProgress.setProgressDrawable(progressDrawable);
            holder.downloadBtn.setText(R.string.pause_btn);
            final int progress = downloadBean.getProgress();
            holder.downloadProgress.setMax(100);
            holder.downloadProgress.setProgress(progress);
            // While downloading, the last measured speed text replaces the state label in green;
            // with no speed yet, a generic downloading string is shown.
            final String speed = downloadBean.getPreviousSpeedText();
            if (!TextUtils.isEmpty(speed)) {
                int stateColor = mContext.getResources().getColor(R.color.kyx_06bf5c);
                holder.stateText.setTextColor(stateColor);
                holder.stateText.setText(speed);
            } else {
                holder.stateText.setText(mContext.getResources().getString(R.string.replay_downloading));
            }
        } else if (status == DownloadStatus.WAIT) {
            //等待
            holder.stateText.setText(mContext.getResources().getString(R.string.wait_btn));
            // Queued: the button and the state label both show the wait string.
            holder.downloadBtn.setText(R.string.wait_btn);
            int progress = downloadBean.getProgress();
            holder.downloadProgress.setProgress(progress);
            int stateColor = mContext.getResources().getColor(R.color.kyx_999999);
            holder.stateText.setTextColor(stateColor);
        } else if (status == DownloadStatus.DOWNLOADED) {
            //已下载完成
            ManagerBean historyBean = dm.getHistoryBean(item);
            // Downloaded: the history record and the install manager decide the row. An install in
            // progress shows its own progress, a queued install shows a waiting label, and
            // otherwise the row returns to the info layout with an Install button.
            if (mInstallManager.isRunning(historyBean)) {
                Drawable progressDrawable = mContext.getResources().getDrawable(R.drawable.downloading_progressbar);
                holder.downloadProgress.setProgressDrawable(progressDrawable);
                int progress = historyBean.getProgress();
                holder.downloadProgress.setMax(100);
                holder.downloadProgress.setProgress(progress);
                holder.stateText.setText(mContext.getResources().getString(R.string.installing_btn));
                holder.downloadBtn.setText(R.string.installing_btn);
            } else if (mInstallManager.isWait(historyBean)) {
                holder.stateText.setText(mContext.getResources().getString(R.string.wait_install_btn));
                holder.downloadBtn.setText(R.string.installing_btn);
            } else {
                viewStateSwitch(holder, NORMAL);
                holder.downloadBtn.setText(R.string.install_btn);
            }
        } else {
            // Any other status means there is no active task: info layout with Update when an
            // older version is installed, otherwise Download.
            viewStateSwitch(holder, NORMAL);
            if (isUpdate) {
                holder.downloadBtn.setText(mContext.getResources().getString(R.string.update_btn));
            } else {
                holder.downloadBtn.setText(R.string.download_btn);
            }
        }

    }
    /**
     * Badges for the top three game rows: positions 2, 3 and 4 are ranks one, two and three. Every
     * other position hides the badge, which clears any badge a recycled holder still shows.
     */
    private void rankTag(ViewHolder holder, int pos){
        switch (pos) {
            case 2:
                holder.rankTagImg.setImageResource(R.drawable.item_rank_first);
                holder.rankTagImg.setVisibility(View.VISIBLE);
                break;
            case 3:
                holder.rankTagImg.setImageResource(R.drawable.item_rank_second);
                holder.rankTagImg.setVisibility(View.VISIBLE);
                break;
            case 4:
                holder.rankTagImg.setImageResource(R.drawable.item_rank_third);
                holder.rankTagImg.setVisibility(View.VISIBLE);
                break;
            default:
                holder.rankTagImg.setVisibility(View.GONE);
                break;
        }
    }


    /**
     * Switches between the two exclusive row layouts; any other type value leaves both unchanged.
     */
    private void viewStateSwitch(ViewHolder holder, int type){
        switch (type){
            case DOWNLOAD:
                holder.downloadLayout.setVisibility(View.VISIBLE);
                holder.normalLayout.setVisibility(View.GONE);
                break;
            case NORMAL:
                holder.downloadLayout.setVisibility(View.GONE);
                holder.normalLayout.setVisibility(View.VISIBLE);
                break;
        }
    }



    @Override
    public int getItemCount() {
        // The two header rows are counted even when datas is null or empty; ten games give twelve
        // positions.
        return datas != null ? datas.size() + 2: 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the placeholder, 1 the rank tabs, and every other position a game row.
        return isPositionHeader(position) ? TYPE_HEADER : position == 1 ? TYPE_RANK_HEADER: TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    @Override
    public void onClick(View v) {
        // Only game-row download buttons are registered with this listener, in ViewHolder.
        switch (v.getId()){
            case R.id.download_btn:
                // The tag is set in onBindViewHolder; a holder whose button was never tagged is
                // ignored.
                GameItem item = (GameItem) v.getTag();
                if (item != null){
                    itemClick(item);
                }
                break;
            default:break;
        }
    }

    /**
     * Repeats the state checks of onBindViewHolder so the action matches the label the button
     * shows: Open launches the app, Continue and Redownload recheck the environment, Pause and
     * Wait stop the task, Installing cancels the install, Install merges then installs, and Update
     * or Download start a new task.
     */
    private void itemClick(final GameItem item){

        final GameItem gameItem = item;

        boolean isUpdate = false;
        // 判断是否安装
        if (MobileUtils.isInstalled(mContext, item.getPackagename())) {
            // Same up-to-date rule as in binding: version -1 or a local version at least the
            // item's means launch instead of download.
            GameItem localGame = ApplicationStore.getInstance().getLocalGame(item.getPackagename());
            int localVersionCode = -1;
            if (localGame != null) {
                localVersionCode = localGame.getVersioncode();
            }
            if (localVersionCode == -1 || localVersionCode >= item.getVersioncode()) {
                try{
                    // A launch failure is only logged, so the tap does nothing visible.
                    MobileUtils.startApp(KyxMobileApplication.mContext, item.getPackagename());
                }catch (Exception e){
                    e.printStackTrace();
                }
                return;
            }
            isUpdate = true;
        }

        // 已安装，点打开，读取断点、下载、暂停、点击安装安装
        DownloadStatus status = dm.getStatus(gameItem);
        final ManagerBean downloadBean = dm.getDownloadBean(gameItem);
        // Paused and failed downloads both go through the network and file environment check,
        // using the item stored in the download record.
        if (status == DownloadStatus.STOPED) {
            // 检查环境
            EnvCheckUtils.networkAndFileEnv(mContext, (GameItem) downloadBean.getItem());
        }else if (status == DownloadStatus.ERROR) {
            // 重新下载
            EnvCheckUtils.networkAndFileEnv(mContext, (GameItem) downloadBean.getItem());
        } else if (status == DownloadStatus.STARTED || status == DownloadStatus.STARTING) {
            // 停止下载任务
            dm.stop(downloadBean.getItem());
        } else if (status == DownloadStatus.WAIT) {
            // A queued download is stopped the same way as a running one.
            dm.stop(downloadBean.getItem());
        } else if (status == DownloadStatus.DOWNLOADED) {
            ManagerBean historyBean = dm.getHistoryBean(gameItem);
            // Without a history record the tap does nothing.
            if(historyBean != null){
                if (mInstallManager.isRunning(historyBean)) {
                    // Both a running and a queued install are cancelled through the same stop
                    // call.
                    mInstallManager.stop(historyBean);
                }else if(mInstallManager.isWait(historyBean)){
                    mInstallManager.stop(historyBean);
                }else{
                    // A new record with id -2 and DOWNLOADED status wraps the item returned by
                    // KyxUtils.returnGameItem; the APK combine step runs first, and installation
                    // starts only from its callback.
                    final ManagerBean managerBean = new ManagerBean(-2, DownloadStatus.DOWNLOADED, KyxUtils.returnGameItem((GameItem)historyBean.getItem()));
                    //启动合并APK
					GameApkConbineManage.getInstance(mContext).apkCombine(mContext, (GameItem)managerBean.getItem(), new GameApkConbineManage.APKConbineCallBack() {
	                    @Override
	                    public void onCallBack() {
	                        //安装
	                        InstallManagerImpl.getInstance(mContext).install(managerBean);
						}},false);
                }
            }
        } else {
            // The update path goes ahead only when the update data filter returns a game, and a
            // null result does nothing. A fresh download also checks free space, which the resume
            // paths above do not.
            if(isUpdate){
                GameUpdateManageImpl mGameUpdateManageImpl = GameUpdateManageImpl.getInstance(mContext);
                GameItem game = mGameUpdateManageImpl.readGameUpdataDataFilter(mContext, gameItem);
                if(game != null){
                    UpdateService.update(game, mContext);
                }
            }else{
                // 检查网络、空间和文件环境
                EnvCheckUtils.networkAndSpaceAndFileEnv(mContext, gameItem);
            }
        }

    }

    /**
     * Looks up only the child views of its own type, so fields of the other type stay null; the
     * placeholder type looks up nothing.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        public ImageView iconImg;
        public TextView titleText;
        public TextView descText;
        public TextView categoryText;
        public TextView sizeText;
        public TextView dateText;
        public Button downloadBtn;
        public TextView monthText;
        public TextView weekText;
        public TextView totalText;
        public ProgressBar downloadProgress;
        public TextView stateText;
        public ImageView rankTagImg;
        public ImageView downloadBg;
        public View downloadLayout;
        public View normalLayout;
        public View itemLayout;

        /**
         * Tab containers, each tagged with this holder on bind so the shared tab listener can
         * restyle all three labels.
         */
        private View monthView;
        private View weekView;
        private View totalView;

        public ViewHolder(View v, int viewType) {
            super(v);
            switch (viewType){
                case TYPE_ITEM:
                    iconImg = (ImageView) itemView.findViewById(R.id.icon_img);
                    rankTagImg = (ImageView) itemView.findViewById(R.id.rank_tag_img);
                    titleText = (TextView) itemView.findViewById(R.id.title_text);
                    categoryText = (TextView) itemView.findViewById(R.id.category_text);
                    sizeText = (TextView) itemView.findViewById(R.id.size_text);
                    dateText = (TextView) itemView.findViewById(R.id.date_text);
                    descText = (TextView) itemView.findViewById(R.id.desc_text);
                    downloadBtn = (Button) itemView.findViewById(R.id.download_btn);
                    downloadProgress = (ProgressBar) itemView.findViewById(R.id.download_progress);
                    stateText = (TextView) itemView.findViewById(R.id.state_text);
                    downloadLayout = itemView.findViewById(R.id.download_layout);
                    normalLayout = itemView.findViewById(R.id.normal_layout);
                    itemLayout = itemView.findViewById(R.id.item_layout);
                    // Every game row's button shares the adapter as its listener; the game is
                    // identified through the button's tag.
                    downloadBtn.setOnClickListener(RankAdapter.this);
                    downloadBg = (ImageView) itemView.findViewById(R.id.download_bg);
                    break;
                case TYPE_RANK_HEADER:
                    monthView = itemView.findViewById(R.id.month_rank_layout);
                    weekView = itemView.findViewById(R.id.week_rank_layout);
                    totalView = itemView.findViewById(R.id.total_rank_layout);
                    monthText = (TextView) itemView.findViewById(R.id.month_rank_text);
                    weekText = (TextView) itemView.findViewById(R.id.week_rank_text);
                    totalText = (TextView) itemView.findViewById(R.id.total_rank_text);
                    break;
            }
        }
    }

}
