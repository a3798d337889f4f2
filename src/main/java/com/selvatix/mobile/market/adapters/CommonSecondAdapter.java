/*
 * Feeds a RecyclerView with a placeholder header row followed by one row per GameItem, each
 * showing title, icon, size, date or download count, HTML description and one action button.
 * onBindViewHolder reads install state from MobileUtils and ApplicationStore, and download and
 * install state from the shared DownloadManager and InstallManagerImpl singletons. From these it
 * picks the button label, colours and whether the progress area or the plain info area is visible.
 * Button clicks go through onClick to itemClick, which repeats the same decision so the action
 * taken matches the label shown. Clicks on the row body open DetailActivity.
 */
package com.selvatix.mobile.market.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import android.widget.RelativeLayout;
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
import com.selvatix.mobile.market.activities.DetailActivity;
import com.selvatix.mobile.market.handler.EnvCheckUtils;
import com.selvatix.mobile.market.utils.GameApkConbineManage;
import com.selvatix.mobile.market.utils.ImageLoaderUtil;
import com.selvatix.mobile.market.utils.KyxUtils;
import com.selvatix.mobile.market.utils.ViewUtils;
import com.selvatix.mobile.market.utils.uninstall.ApplicationStore;
import com.selvatix.mobile.market.utils.update.GameUpdateManageImpl;
import com.selvatix.mobile.market.utils.update.UpdateService;

import java.util.List;

/**
 * Acts as the click listener for every item row; the clicked view's tag carries the GameItem to
 * act on.
 */
public class CommonSecondAdapter extends RecyclerView.Adapter<CommonSecondAdapter.ViewHolder> implements View.OnClickListener {


    /**
     * View types: position 0 is always the header, every other position is an item.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private Context mContext;
    private DownloadManager downloadManager;
    private InstallManagerImpl mInstallManager;
    /**
     * Layout states for viewStateSwitch, separate from the view types: DOWNLOAD shows the progress
     * area, NORMAL the info area.
     */
    private static final int DOWNLOAD = 256;
    private static final int NORMAL = 257;

    public CommonSecondAdapter(Context mContext) {
        this.mContext = mContext;
        downloadManager = DownloadManagerImpl.getInstance(this.mContext);
        mInstallManager = InstallManagerImpl.getInstance(this.mContext);
    }

    /**
     * Held by reference, not copied; adapter position i (from 1) shows datas.get(i - 1).
     */
    private List<GameItem> datas;
    /**
     * "0" puts the update time in the date slot; any other non-empty value puts the download count
     * there.
     */
    private String order="0";

    /**
     * Does not notify the RecyclerView, so callers must trigger a refresh for the new list to
     * appear.
     */
    public void setDatas(List<GameItem> gameItems) {
        datas = gameItems;
    }

    /**
     * Null or empty input keeps the previous order.
     */
    public void setOrder(String order){
        if(!TextUtils.isEmpty(order)){
            this.order=order;
        }
    }

    @Override
    public CommonSecondAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view=null;
        if(viewType==TYPE_ITEM) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category_second, parent, false);
        }
        if(viewType==TYPE_HEADER){
            // Inflated without a parent, so the layout_ attributes on the XML root are not applied
            // to the header.
            view=View.inflate(parent.getContext(), R.layout.item_header_placeholder,null);
        }
        ViewUtils.relayoutViewHierarchy(view);
        // For the header the holder's view fields all stay null, because only TYPE_ITEM looks them
        // up.
        ViewHolder holder=new ViewHolder(view, viewType);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // The header row has nothing to bind.
        if(position ==0){

        }
        else {
            // Offset by one for the header: adapter position 3 shows datas.get(2).
            GameItem gameItem = datas.get(position-1);

            holder.titleText.setText(gameItem.getTitle());

            String iconpath = gameItem.getIconpath();
            if (!TextUtils.isEmpty(iconpath)){
                // The tag remembers the URL last loaded into this recycled ImageView, so rebinding
                // the same item skips a reload; clearing it in the else branch forces a load when
                // a URL shows up again.
                String imageUrl = (String) holder.iconImg.getTag();
                if (!iconpath.equals(imageUrl)){
                    holder.iconImg.setTag(iconpath);
                    ImageLoaderUtil.displayImage(iconpath, holder.iconImg, null);
                }
            }else {
                holder.iconImg.setImageResource(R.drawable.icon_def_130);
                holder.iconImg.setTag(null);
            }

            // Turns the raw byte count into a short human-readable size string.
            holder.sizeText.setText(""+ Formatter.formatFileSize(KyxMobileApplication.mContext, gameItem.getSize()));

            if (order.equals("0")){
                holder.date_str.setText(gameItem.getUpdatetime());
            }else {
                holder.date_str.setText(gameItem.getDownloadscount() + mContext.getResources().getString(R.string.item_download_count));
            }

            // A null description is shown as empty text, and HTML markup is rendered as styled
            // text.
            String desc = gameItem.getDescription()==null?"":gameItem.getDescription();
            CharSequence descChar = Html.fromHtml(desc);
            holder.descText.setText(descChar);

            // These tags let onClick recover the item from whichever view was clicked.
            holder.downloadBtn.setTag(gameItem);
            holder.itemCommonRl.setTag(gameItem);

            // Recycled rows keep the previous item's look, so the label, colour and background are
            // reset to the default download state before the branches below override them.
            viewStateSwitch(holder,NORMAL);
            holder.downloadBtn.setText(R.string.download_btn);
            int color = mContext.getResources().getColor(R.color.kyx_ffffff);
            holder.downloadBtn.setTextColor(color);
            holder.downloadBtnBg.setBackgroundResource(R.drawable.download_def_bg);

            boolean isUpdate=false;

            // For an installed app, an update is offered only when the local store knows its
            // version and it is lower. For example, local 5 and remote 7 sets isUpdate, while
            // local 7 and remote 7, or no local record (-1), shows Open and ends binding.
            if (MobileUtils.isInstalled(mContext,gameItem.getPackagename())) {
                GameItem game = ApplicationStore.getInstance().getLocalGame(gameItem.getPackagename());
                int currVerionCode = -1;
                if (game != null) {
                    currVerionCode = game.getVersioncode();
                }
                if (currVerionCode != -1 && currVerionCode < gameItem.getVersioncode()) {
                    isUpdate=true;// 有更新版本
                }
                else{
                    holder.downloadBtn.setTextColor(mContext.getResources().getColor(R.color.kyx_333333));
                    holder.downloadBtnBg.setBackgroundResource(R.drawable.pause_def_bg);
                    holder.downloadBtn.setText(R.string.open_btn);
                    return;
                }
            }

            // The app is not installed or has an update, so the progress area is shown; branches
            // below switch back to NORMAL when no progress applies.
            viewStateSwitch(holder,DOWNLOAD);
            ManagerBean managerBean = downloadManager.getDownloadBean(gameItem);
            DownloadStatus status = downloadManager.getStatus(gameItem);
            // Paused: the bar uses a 0–100 scale with the bean's stored progress, so a value of 42
            // fills 42 percent.
            if (status == DownloadStatus.STOPED) {
                holder.downloadBtn.setText(R.string.continue_btn);
                holder.stateText.setText(R.string.paused_btn);
                holder.downloadBtn.setTextColor(mContext.getResources().getColor(R.color.kyx_333333));
                holder.downloadBtnBg.setBackgroundResource(R.drawable.pause_def_bg);
                int stateColor = mContext.getResources().getColor(R.color.kyx_999999);
                holder.stateText.setTextColor(stateColor);
                Drawable drawable = mContext.getResources().getDrawable(R.drawable.pause_progressbar);
                holder.downloadProgress.setProgressDrawable(drawable);
                int progress = managerBean.getProgress();
                holder.downloadProgress.setMax(100);
                holder.downloadProgress.setProgress(progress);

            }else if (status == DownloadStatus.ERROR) {
                holder.downloadBtn.setTextColor(mContext.getResources().getColor(R.color.kyx_333333));
                holder.downloadBtnBg.setBackgroundResource(R.drawable.pause_def_bg);
                holder.downloadBtn.setText(R.string.redownload_btn);
                holder.stateText.setText(R.string.error_btn);
                // An error empties the bar.
                holder.downloadProgress.setProgress(0);
                holder.stateText.setTextColor(mContext.getResources().getColor(R.color.kyx_999999));

            }else if (status == DownloadStatus.STARTED || status == DownloadStatus.STARTING) {
                holder.downloadBtn.setTextColor(mContext.getResources().getColor(R.color.kyx_333333));
                holder.downloadBtnBg.setBackgroundResource(R.drawable.pause_def_bg);
                holder.downloadProgress.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.downloading_progressbar));
                holder.downloadBtn.setText(R.string.pause_btn);

                int progress = managerBean.getProgress();
                holder.downloadProgress.setMax(100);
                holder.downloadProgress.setProgress(progress);
                // Shows the last speed text in green when the manager has one, and a generic
                // downloading message otherwise.
                String speedText = managerBean.getPreviousSpeedText();
                if (!TextUtils.isEmpty(speedText)){
                    int stateColor = mContext.getResources().getColor(R.color.kyx_06bf5c);
                    holder.stateText.setTextColor(stateColor);
                    holder.stateText.setText(speedText);
                }else {
                    holder.stateText.setText(mContext.getResources().getString(R.string.replay_downloading));
                }

            }else if (status == DownloadStatus.WAIT) {
                holder.stateText.setText(mContext.getResources().getString(R.string.wait_btn));
                holder.downloadBtn.setText(R.string.wait_btn);
                holder.stateText.setTextColor(mContext.getResources().getColor(R.color.kyx_999999));
                holder.downloadProgress.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.pause_progressbar));
                holder.downloadProgress.setMax(100);
                holder.downloadProgress.setProgress(managerBean.getProgress());

            }else if (status == DownloadStatus.DOWNLOADED) {
                // Finished downloads are read from the history bean, and install state then
                // chooses between installing progress, waiting, or an Install button in the info
                // area.
                ManagerBean downloaded = downloadManager.getHistoryBean(gameItem);
                if (mInstallManager.isRunning(downloaded)) {
                    Drawable drawable = mContext.getResources().getDrawable(R.drawable.downloading_progressbar);
                    holder.downloadProgress.setProgressDrawable(drawable);
                    int progress = downloaded.getProgress();
                    holder.downloadProgress.setMax(100);
                    holder.downloadProgress.setProgress(progress);
                    holder.stateText.setText(mContext.getResources().getString(R.string.installing_tip));
                    holder.downloadBtn.setText(R.string.installing_btn);
                } else if (mInstallManager.isWait(downloaded)) {
                    holder.stateText.setText(mContext.getResources().getString(R.string.wait_install_btn));
                    holder.downloadBtn.setText(R.string.wait_installing_btn);
                }else {
                    viewStateSwitch(holder,NORMAL);
                    holder.downloadBtn.setText(R.string.install_btn);
                }

            }else{
                viewStateSwitch(holder,NORMAL);
                if(isUpdate){
                    holder.downloadBtn.setText(mContext.getResources().getString(R.string.update_btn));
                }else {
                    holder.downloadBtn.setText(mContext.getResources().getString(R.string.download_btn));
                }
            }
        }
    }

    /**
     * Values other than DOWNLOAD and NORMAL leave visibility unchanged.
     */
    private void viewStateSwitch(ViewHolder holder,int state){
        switch (state){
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
        // One extra slot is reserved for the header; with no data only the header is shown.
        return datas ==null?1:datas.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return isPositionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconImg;
        public TextView titleText;
        public TextView sizeText;
        public TextView date_str;
        public TextView descText;
        public Button downloadBtn;
        private ImageView downloadBtnBg;
        public ProgressBar downloadProgress;
        public TextView stateText;
        public View downloadLayout;
        public View normalLayout;
        private RelativeLayout itemCommonRl;

        /**
         * Only item rows look up their child views and register the adapter as click listener;
         * header holders keep every field null.
         */
        public ViewHolder(View itemView, int type) {
            super(itemView);

            switch (type){
                case TYPE_ITEM:
                    iconImg = (ImageView) itemView.findViewById(R.id.icon_img);
                    titleText = (TextView) itemView.findViewById(R.id.title_text);
                    sizeText = (TextView) itemView.findViewById(R.id.size_text);
                    date_str = (TextView) itemView.findViewById(R.id.date_str);
                    descText = (TextView) itemView.findViewById(R.id.desc_text);
                    downloadBtn = (Button) itemView.findViewById(R.id.download_btn);
                    downloadBtnBg = (ImageView) itemView.findViewById(R.id.download_btn_bg);
                    downloadProgress = (ProgressBar) itemView.findViewById(R.id.download_progress);
                    stateText = (TextView) itemView.findViewById(R.id.state_text);
                    downloadLayout = itemView.findViewById(R.id.download_layout);
                    normalLayout = itemView.findViewById(R.id.normal_layout);
                    downloadBtn.setOnClickListener(CommonSecondAdapter.this);

                    itemCommonRl = (RelativeLayout) itemView.findViewById(R.id.item_common_rl);
                    itemCommonRl.setOnClickListener(CommonSecondAdapter.this);
                    break;

            }
        }
    }

    @Override
    public void onClick(View v) {
        // Views without a GameItem tag are ignored.
        GameItem item = (GameItem) v.getTag();
        if (item != null) {
            switch (v.getId()) {
                case R.id.download_btn:
                    itemClick(item);
                    break;

                case R.id.item_common_rl:
                    // The detail screen receives the app id as a long under "appid" and the title
                    // under "title".
                    Intent intent = new Intent(mContext, DetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putLong("appid", item.getAppid());
                    bundle.putString("title",item.getTitle());
                    intent.putExtras(bundle);
                    mContext.startActivity(intent);
                    break;
            }
        }
    }

    /**
     * Mirrors onBindViewHolder so each label maps to its action. Open launches the app, Continue
     * and Redownload go to EnvCheckUtils.networkAndFileEnv, and Pause and Waiting stop the
     * download. Installing and waiting-to-install stop the install, Install combines then
     * installs, and Update or Download go through UpdateService or
     * EnvCheckUtils.networkAndSpaceAndFileEnv.
     */
    private void itemClick(GameItem gameItem) {
        boolean isUpdate=false;
        if (MobileUtils.isInstalled(mContext,gameItem.getPackagename())) {
            GameItem game = ApplicationStore.getInstance().getLocalGame(gameItem.getPackagename());
            int currVerionCode = -1;
            if (game != null) {
                currVerionCode = game.getVersioncode();
            }
            if (currVerionCode != -1 && currVerionCode < gameItem.getVersioncode()) {
                isUpdate=true;// 有更新版本
            }
            else{
                // A launch failure is printed and otherwise ignored.
                try {
                    MobileUtils.startApp(KyxMobileApplication.mContext, gameItem.getPackagename());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
        }

        DownloadStatus status = downloadManager.getStatus(gameItem);
        ManagerBean managerBean = downloadManager.getDownloadBean(gameItem);

        if (status == DownloadStatus.STOPED) {
            // Passes the item stored in the download bean rather than the list item.
            EnvCheckUtils.networkAndFileEnv(mContext, (GameItem) managerBean.getItem());
        } else if (status == DownloadStatus.ERROR) {
            EnvCheckUtils.networkAndFileEnv(mContext, (GameItem) managerBean.getItem());

        } else if (status == DownloadStatus.STARTED || status == DownloadStatus.STARTING) {
            downloadManager.stop(managerBean.getItem());

        } else if (status == DownloadStatus.WAIT) {
            downloadManager.stop(managerBean.getItem());

        } else if (status == DownloadStatus.DOWNLOADED) {
            ManagerBean downloaded = downloadManager.getHistoryBean(gameItem);
            if (downloaded != null) {
                if (mInstallManager.isRunning(downloaded)) {
                    mInstallManager.stop(downloaded);

                }else if (mInstallManager.isWait(downloaded)) {
                    mInstallManager.stop(downloaded);

                }else {
                    // Builds a fresh DOWNLOADED bean around the item from KyxUtils.returnGameItem;
                    // install is requested only from the apkCombine callback, after the combine
                    // step reports back.
                    GameItem item = KyxUtils.returnGameItem((GameItem) downloaded.getItem());
                    final ManagerBean managerBean1 = new ManagerBean(-2, DownloadStatus.DOWNLOADED, item);
                    GameApkConbineManage.getInstance(mContext).apkCombine(mContext, (GameItem) managerBean1.getItem(), new GameApkConbineManage.APKConbineCallBack() {
                        @Override
                        public void onCallBack() {
                            InstallManagerImpl.getInstance(mContext).install(managerBean1);
                        }
                    }, false);
                }
            }
        }else{
            if (isUpdate){
                GameUpdateManageImpl gameUpdateManage = GameUpdateManageImpl.getInstance(mContext);
                GameItem game  = gameUpdateManage.readGameUpdataDataFilter(mContext, gameItem);
                // If no update data is found for the game, the click does nothing.
                if (game!=null){
                    UpdateService.update(game,mContext);
                }
            }else {
                EnvCheckUtils.networkAndSpaceAndFileEnv(mContext, gameItem);
            }
        }
    }
}
