/*
 * Shows the download manager list as a RecyclerView with up to two sections, active downloads then
 * download history, each introduced by a header row whose title carries the section count. Row
 * positions are mapped onto DownloadManager indices by getItemCount, getItemViewType and getItem,
 * which must agree on where the headers sit. onBindViewHolder reads download status, install
 * status and whether the game is installed to choose the row layout, the button images and the
 * action code stored in each button's keyed tag. A shared click listener reads that code back and
 * operateBtn dispatches it to the download manager, the install manager, the delete dialog or the
 * system app launcher.
 */
package com.selvatix.mobile.market.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.selvatix.mobile.market.interfaces.DialogListener;
import com.selvatix.mobile.market.utils.GameApkConbineManage;
import com.selvatix.mobile.market.utils.ImageLoaderUtil;
import com.selvatix.mobile.market.utils.KyxUtils;
import com.selvatix.mobile.market.utils.ViewUtils;
import com.selvatix.mobile.market.utils.uninstall.ApplicationStore;
import com.selvatix.mobile.market.widget.dialog.GuiderDialog;

public class DownloadManagerAdapter extends RecyclerView.Adapter<DownloadManagerAdapter.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    /**
     * Row layout modes for viewStateSwitch: DOWNLOAD shows the progress area, FINISH shows the
     * finished area.
     */
    private static final int DOWNLOAD = 0x100;
    private static final int FINISH = 0X101;
    /**
     * Action codes stored under R.id.btn_operate on each button during binding and read back by
     * clickListener to choose the branch in operateBtn.
     */
    private static final int BTN_DELETE = 100;
    private static final int BTN_OPEN = 101;
    private static final int BTN_PAUSE = 102;
    private static final int BTN_RESUME = 103;
    private static final int BTN_UNINSTALL = 104;
    private static final int BTN_INSTALL = 105;
    private static final int BTN_PAUSE_INSTALL = 106;
    private Context mContext;
    private DownloadManager dm;
    private InstallManagerImpl im;

    /**
     * Item the delete dialog acts on; the dialog is built once, so its listener reads this field
     * at click time rather than capturing an item.
     */
    private GameItem deleteItem;

    public DownloadManagerAdapter(Context context) {
        mContext = context;
        // Both managers come from getInstance with the application's static context, while
        // mContext is kept for resources, the dialog and launching apps.
        dm = DownloadManagerImpl.getInstance(
                KyxMobileApplication.mContext);
        im = InstallManagerImpl.getInstance(
                KyxMobileApplication.mContext);
    }

    @Override
    public DownloadManagerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        // Item rows inflate against the parent without attaching, so they get the parent's layout
        // params; the header is inflated with no parent.
        if (viewType == TYPE_ITEM)
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_download_manager, parent, false);
        if (viewType == TYPE_HEADER) {
            itemView = View.inflate(parent.getContext(), R.layout.item_header_download_manager, null);
        }
        ViewUtils.relayoutViewHierarchy(itemView);
        return new ViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Header rows get their title and count here; a title resource is expected to contain a
        // format placeholder that String.format fills with the count.
        if (itemViewTypeHeader(position)) {
            int titleResId = R.string.download_header;
            int count = dm.getDownloadCount();
            // Position 0 with downloads present is the download header; any other header, or
            // position 0 when there are no downloads, is the history header with the history
            // count.
            if (position == 0 && count != 0)
                titleResId = R.string.download_header;
            else{
                titleResId = R.string.history_header;
                count = dm.getHistoryCount();
            }

            String title = mContext.getResources().getString(titleResId);
            title = String.format(title,count);
            holder.headerText.setText(title);

        } else {
            //数据刷新
            ManagerBean bean = getItem(position);
            // getItem can return null, for example when the history index runs past the list, and
            // the row is then left with whatever it showed before.
            if (bean == null)
                return;
            // The bean is stored as the plain tag on both buttons so clickListener knows which
            // entry was tapped; the action code goes into the separate keyed tag.
            holder.leftBtn.setTag(bean);
            holder.rightBtn.setTag(bean);
            GameItem item = (GameItem) bean.getItem();

            String iconPath;
            iconPath = item.getIconpath();
            if (!TextUtils.isEmpty(iconPath)) {

                if (holder.iconImg != null) {
                    // The icon view's tag remembers the URL last requested for this recycled view,
                    // so rebinding the same item does not start the image load again.
                    String oldUrl = (String) holder.iconImg.getTag();
                    if (!iconPath.equals(oldUrl)) {
                        holder.iconImg.setTag(iconPath);
                        ImageLoaderUtil.displayImage(holder.iconImg, iconPath);
                    }
                }

            } else {
                // Clearing the tag ensures that if this view is later bound to an item with an
                // icon, the URL comparison above triggers a fresh load.
                holder.iconImg.setTag(null);
                holder.iconImg.setImageResource(R.drawable.icon_def_130);
            }
            holder.titleText.setText(item.getTitle());
            holder.versionText.setText("v" + item.getVersion());
            String sizeText = Formatter.formatFileSize(mContext, item.getSize());
            holder.sizeText.setText(sizeText);

            // Recycled holders may still show the finished layout, so every item bind starts in
            // DOWNLOAD mode and later branches switch as needed.
            viewStateSwitch(holder, DOWNLOAD);
            boolean isNew = false;
            // An installed game shows the open button and stops here, unless a local version code
            // was found and is lower than the listed one, in which case isNew is set and the row
            // falls through to the download states below.
            if (MobileUtils.isInstalled(mContext,
                    ((GameItem) bean.getItem()).getPackagename())) {
                ApplicationStore store = ApplicationStore.getInstance();
                int locVersionCode = -1;
                GameItem localItem = store.getLocalGame(item.getPackagename());
                if (localItem != null) {
                    locVersionCode = localItem.getVersioncode();
                }
                // A missing local record leaves locVersionCode at -1, which is treated as
                // installed and up to date; for example, local 12 against listed 15 continues as
                // an update.
                if (locVersionCode != -1 && locVersionCode < ((GameItem) bean.getItem()).getVersioncode()) {
                    isNew = true;
                } else {
                    // 已安装,  最新版本
                    holder.rightBtn.setImageResource(R.drawable.selector_open_btn);
                    viewStateSwitch(holder, FINISH);
                    holder.rightBtn.setTag(R.id.btn_operate, BTN_OPEN);
                    holder.leftBtn.setTag(R.id.btn_operate, BTN_DELETE);
                    return;
                }

            }
            // localBean supplies progress and speed text for the paused, downloading and waiting
            // branches that follow.
            ManagerBean localBean = dm.getDownloadBean(item);
            DownloadStatus status = dm.getStatus(bean.getItem());
            // The state text colour is reset to grey on each bind because the downloading branch
            // may have turned it green on a recycled view.
            holder.stateText.setTextColor(mContext.getResources().getColor(R.color.kyx_999999));
            if (status == DownloadStatus.STOPED) {
                //下载暂停
                holder.stateText.setText(R.string.paused_btn);
                holder.rightBtn.setTag(R.id.btn_operate, BTN_RESUME);
                holder.leftBtn.setTag(R.id.btn_operate, BTN_DELETE);
                holder.rightBtn.setImageResource(R.drawable.selector_down_resume_btn);
                //进度条 (暂停)
                Drawable progressBarDrawable = mContext.getResources().getDrawable(R.drawable.pause_progressbar);
                holder.downloadProgress.setProgressDrawable(progressBarDrawable);
                // Progress is used as a percentage against a maximum of 100, so 45 fills 45
                // percent of the bar.
                int progress = localBean.getProgress();
                holder.downloadProgress.setMax(100);
                //进度百分比
                holder.downloadProgress.setProgress(progress);

            } else if (status == DownloadStatus.ERROR) {
                //下载失败，点击重新下载
                holder.rightBtn.setTag(R.id.btn_operate, BTN_RESUME);
                holder.leftBtn.setTag(R.id.btn_operate, BTN_DELETE);
                holder.rightBtn.setImageResource(R.drawable.selector_down_resume_btn);
                holder.stateText.setText(R.string.error_btn);
                //进度条 (下载失败,取消进度条)
                holder.downloadProgress.setProgress(0);

            } else if (status == DownloadStatus.STARTED || status == DownloadStatus.STARTING) {
                //下载中
                holder.rightBtn.setTag(R.id.btn_operate, BTN_PAUSE);
                holder.leftBtn.setTag(R.id.btn_operate, BTN_DELETE);
                holder.rightBtn.setImageResource(R.drawable.selector_pause_btn);
                //进度条 (下载中)
                Drawable progressBarDrawable = mContext.getResources().getDrawable(R.drawable.downloading_progressbar);
                holder.downloadProgress.setProgressDrawable(progressBarDrawable);
                int progress = localBean.getProgress();
                holder.downloadProgress.setMax(100);
                //进度百分比
                holder.downloadProgress.setProgress(progress);

                // The speed text is the last value stored on the download bean; until one exists,
                // a generic downloading label is shown.
                String previousSpeedText = localBean.getPreviousSpeedText();
                if (!TextUtils.isEmpty(previousSpeedText)) {
                    //下载速度标签
                    int color = mContext.getResources().getColor(R.color.kyx_06bf5c);
                    holder.stateText.setTextColor(color);
                    holder.stateText.setText(previousSpeedText);
                } else {
                    holder.stateText.setText(mContext.getResources().getString(R.string.replay_downloading));
                }

            } else if (status == DownloadStatus.WAIT) {
                //等待下载
                holder.rightBtn.setTag(R.id.btn_operate, BTN_PAUSE);
                holder.leftBtn.setTag(R.id.btn_operate, BTN_DELETE);
                holder.rightBtn.setImageResource(R.drawable.download_pause_btn_default);
                holder.stateText.setText(mContext.getResources().getString(R.string.wait_btn));
                holder.downloadProgress.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.pause_progressbar));
                // Unlike the paused and downloading branches, the maximum is not set here, so the
                // bar keeps whatever maximum the view already had.
                holder.downloadProgress.setProgress(localBean.getProgress());
            } else if (status == DownloadStatus.DOWNLOADED) {
                //下载完成
                viewStateSwitch(holder, FINISH);
                holder.rightBtn.setTag(R.id.btn_operate, BTN_INSTALL);
                holder.leftBtn.setTag(R.id.btn_operate, BTN_DELETE);
                holder.rightBtn.setImageResource(R.drawable.download_install_btn_default);
                //安装任务信息
                ManagerBean installBean = dm.getHistoryBean(item);
                if (im.isRunning(installBean)) {
                    viewStateSwitch(holder, DOWNLOAD);
                    //进度条 (安装中)
                    Drawable progressBarDrawable = mContext.getResources().getDrawable(R.drawable.downloading_progressbar);
                    holder.downloadProgress.setProgressDrawable(progressBarDrawable);
                    int progress = installBean.getProgress();
                    holder.downloadProgress.setMax(100);
                    //进度百分比
                    holder.downloadProgress.setProgress(progress);
                   
                    holder.stateText.setText(mContext.getResources().getString(R.string.installing_btn));
                    // Both running and waiting installs map the right button to BTN_PAUSE_INSTALL,
                    // which stops the install through the install manager.
                    holder.rightBtn.setTag(R.id.btn_operate, BTN_PAUSE_INSTALL);
                    holder.leftBtn.setTag(R.id.btn_operate, BTN_DELETE);
                    holder.rightBtn.setImageResource(R.drawable.selector_pause_btn);
                } else if (im.isWait(installBean)) {
                    //等待安装
                    viewStateSwitch(holder, DOWNLOAD);
                    holder.stateText.setText(mContext.getResources().getString(R.string.wait_install_btn));
                    holder.rightBtn.setTag(R.id.btn_operate, BTN_PAUSE_INSTALL);
                    holder.leftBtn.setTag(R.id.btn_operate, BTN_DELETE);
                    holder.rightBtn.setImageResource(R.drawable.selector_pause_btn);
                } else {
                    // Only the images change here; the action tags were already set to install and
                    // delete at the start of this branch.
                    holder.rightBtn.setImageResource(R.drawable.selector_install_btn);
                    holder.leftBtn.setImageResource(R.drawable.selector_download_delete_btn);
                }

            } else {
                //默认未下载状态，双叉
                viewStateSwitch(holder, DOWNLOAD);
                holder.rightBtn.setImageResource(R.drawable.selector_down_resume_btn);
                holder.leftBtn.setImageResource(R.drawable.selector_download_delete_btn);
                holder.rightBtn.setTag(R.id.btn_operate, BTN_RESUME);
                holder.leftBtn.setTag(R.id.btn_operate, BTN_DELETE);
            }
        }

    }

    /**
     * @param tye DOWNLOAD  FINISH
     */
    private void viewStateSwitch(ViewHolder holder, int tye) {
        // Values other than DOWNLOAD and FINISH leave visibility unchanged.
        switch (tye) {
            case DOWNLOAD:
                //下载
                holder.downloadLayout.setVisibility(View.VISIBLE);
                holder.finishLayout.setVisibility(View.GONE);
                break;
            case FINISH:
                //完成
                holder.downloadLayout.setVisibility(View.GONE);
                holder.finishLayout.setVisibility(View.VISIBLE);

                break;
        }

    }

    private GuiderDialog deleteDialog ;
    public void showDeleteDialog(GameItem item){
        deleteItem = item;
       // The dialog and its listener are created once and reused; later calls only update
       // deleteItem and show it again.
       if(deleteDialog == null){
        deleteDialog = new GuiderDialog(mContext, 2, new DialogListener() {

            @Override
            public void rightButtonService(Object obj) {
                // The dialog's delete checkbox state is passed as the second argument to cancel,
                // so one code path covers both choices.
                if(deleteDialog.isDeleteCheckBox()){

                    dm.cancel(deleteItem,true);
                }else{
                    dm.cancel(deleteItem, false);
                }

                if (deleteDialog.isShowing())
                    deleteDialog.dismiss();
            }

            @Override
            public void leftButtonService(Object obj) {
                //点击"取消"的处理。
                if (deleteDialog.isShowing())
                    deleteDialog.dismiss();
            }
        });
        deleteDialog.setTitle(getString(R.string.delete_down_task_desc));
       }
        deleteDialog.show();
    }

    private String getString(int sid){
        // Returns null when there is no context, so callers get a null title rather than an
        // exception.
        String reuslt = null;
        if(mContext!=null){
            reuslt = mContext.getResources().getString(sid);
        }
        return reuslt;
    }


    private void operateBtn(int type , ManagerBean bean ){
        // The bean's item is cast to GameItem, so every bean reaching this method must wrap a
        // GameItem.
        GameItem item = (GameItem) bean.getItem();
        switch (type){
            case BTN_DELETE:
                showDeleteDialog(item);
                break;
            case BTN_OPEN:
                try {
                    // Launch failures, such as the package being gone, are caught and only
                    // printed, so a tap on open never crashes the list.
                    MobileUtils.startApp(mContext, item.getPackagename());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case BTN_PAUSE:
                //暂停下载
                dm.stop(item);
                break;
            case BTN_RESUME:
                //重新下载
                EnvCheckUtils.networkAndFileEnv(mContext, item);
                break;
            case  BTN_INSTALL:
                //安装：差分包先合成，与其它列表的安装一样
                final ManagerBean installBean = new ManagerBean(-2, DownloadStatus.DOWNLOADED, KyxUtils.returnGameItem(item));
                GameApkConbineManage.getInstance(mContext).apkCombine(mContext, (GameItem) installBean.getItem(),
                        new GameApkConbineManage.APKConbineCallBack() {
                            @Override
                            public void onCallBack() {
                                im.install(installBean);
                            }
                        }, false);
                break;
            case BTN_UNINSTALL:
                //卸载
                MobileUtils.uninstall(mContext, item.getPackagename());
                break;
            case BTN_PAUSE_INSTALL:
                //安装暂停
                im.stop(bean);
                break;
        }
    }

    public ManagerBean getItem(int position){
        ManagerBean item = null;
        // getItem and getItemCount assume the layout: position 0 header, downloads, a second
        // header when downloads exist, then history.
        int viewType = getItemViewType(position);
        if(viewType==TYPE_HEADER){
            //返回标头的数据
            return item;
        }else if(viewType==TYPE_ITEM){
            //返回列表的数据
            int downloadCount = this.dm.getDownloadCount();
            // Download rows occupy positions 1 to downloadCount, so position p maps to download
            // index p-1; with 3 downloads, position 3 maps to index 2.
            if(position<=downloadCount){
                //下载
                 item = this.dm.getDownloadBeanByIndex(position-1);
            }else{
                //历史
                int historyCount = this.dm.getHistoryCount();
                // With no history, any position past the download rows yields null.
                if(historyCount==0)
                {
                    return item;
                }
                // pos counts from the slot right after the downloads; with 3 downloads, position 5
                // gives pos 1.
                int pos = position-downloadCount-1;
                if(pos<=historyCount){

                    // Without downloads there is no second header, so pos is already the history
                    // index: position 1 gives pos 0 and index 0. With downloads the second header
                    // occupies pos 0, so the index is pos-1: 3 downloads and position 5 give index
                    // 0.
                    if(downloadCount==0){
                        item = this.dm.getHistoryBeanByIndex(pos<0 ? 0:pos);
                    }else{
                        item = this.dm.getHistoryBeanByIndex(pos-1>=0 ? pos-1 : 0);
                    }

                }else{
                    return item;
                }
            }
        }
        return item;
    }

    @Override
    public int getItemViewType(int position) {
        return itemViewTypeHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    private boolean itemViewTypeHeader(int pos) {
        // The header check fetches the manager again from mContext rather than using the dm field.
        DownloadManager dm = DownloadManagerImpl
                .getInstance(mContext);
        int count = dm.getDownloadCount();
        // The second header exists only when there are downloads; with none, only position 0 is a
        // header and the history follows it directly.
        return (pos == 0) || (pos == count + 1 && count != 0);
    }

    @Override
    public int getItemCount() {
        // Counts are read fresh from the download manager on every call, so the list reflects
        // changes only after the adapter is notified.
        int downloadCount = this.dm.getDownloadCount();
        int totalCount = this.dm.getCount();
        int historyCount;
        // When all entries are downloads, or all are history, only one header is added: 4
        // downloads and no history give 5 rows.
        if(downloadCount==totalCount){
           if(totalCount==0) {
              return 0;
           }else{
               return totalCount+1;
           }

        }else if(downloadCount == 0){
            if(totalCount==0) {
                return 0;
            }else{
                return totalCount+1;
            }
        }
        else{
            // Both sections are present here, so two headers are added: 3 downloads and 2 history
            // entries give a total of 5 and 7 rows.
            historyCount = this.dm.getCount();
            if(historyCount==0){
                return 0;
            }else{
                return totalCount+2;
            }

        }

    }



    /**
     * Which views are resolved depends on the row type: item rows fill every field except
     * headerText, and header rows fill only headerText, so the other fields stay null.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconImg;
        public TextView titleText;
        public TextView stateText;
        public ProgressBar downloadProgress;
        public ImageView rightBtn;
        public ImageView leftBtn;
        public TextView versionText;
        public TextView sizeText;
        public View downloadLayout;
        public View finishLayout;
        public TextView headerText;

        public ViewHolder(View v, int type) {
            super(v);
            switch (type) {
                case TYPE_ITEM:
                    iconImg = (ImageView) itemView.findViewById(R.id.icon_img);
                    titleText = (TextView) itemView.findViewById(R.id.title_text);
                    stateText = (TextView) itemView.findViewById(R.id.speed_text);
                    downloadProgress = (ProgressBar) itemView
                            .findViewById(R.id.download_progress);
                    rightBtn = (ImageView) itemView.findViewById(R.id.right_btn);
                    leftBtn = (ImageView) itemView.findViewById(R.id.left_btn);
                    versionText = (TextView) itemView.findViewById(R.id.version_text);
                    sizeText = (TextView) itemView.findViewById(R.id.size_text);
                    downloadLayout = itemView.findViewById(R.id.download_layout);
                    finishLayout = itemView.findViewById(R.id.finish_layout);
                    // Both buttons share one listener; what it does is decided entirely by the
                    // tags set in onBindViewHolder.
                    leftBtn.setOnClickListener(clickListener);
                    rightBtn.setOnClickListener(clickListener);
                    break;
                case TYPE_HEADER:
                    headerText = (TextView) itemView
                            .findViewById(R.id.header_title);
                    break;
            }
        }
    }
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ManagerBean bean = (ManagerBean) v.getTag();
            // Taps on a button whose bean or item is missing are ignored.
            if(bean==null||bean.getItem()==null){
                return;
            }
            // Unboxing the keyed tag assumes binding has already stored an action code on this
            // button.
            int type = (Integer) v.getTag(R.id.btn_operate);
            operateBtn(type,bean);
        }
    };

}
