/*
 * Backs a two-row management screen in which row 0 is an empty header placeholder and row 1 is a
 * menu whose entries open other activities. onCreateViewHolder inflates the layout that
 * getItemViewType chooses, and the ViewHolder registers this adapter as the click listener for
 * each menu row. onBindViewHolder then fills that row from the download manager, the game update
 * manager and the controller package's download state. The Context is taken from the first parent
 * seen in onCreateViewHolder, so onBindViewHolder and onClick depend on a holder having been
 * created first. A click on the controller row is not handled here but passed to the listener
 * given to setHandlerClickListener.
 */
package com.selvatix.mobile.market.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.selvatix.mobile.market.activities.AboutActivity;
import com.selvatix.mobile.market.activities.DownloadManagerActivity;
import com.selvatix.mobile.market.activities.SettingActivity;
import com.selvatix.mobile.market.activities.UninstallActivity;
import com.selvatix.mobile.market.activities.UpdateActivity;
import com.selvatix.mobile.market.utils.ViewUtils;
import com.selvatix.mobile.market.utils.update.GameUpdateManageImpl;

public class ManageAdapter extends RecyclerView.Adapter<ManageAdapter.ViewHolder> implements View.OnClickListener{

    //下载管理
    private DownloadManager dm = DownloadManagerImpl.getInstance(KyxMobileApplication.mContext);
    //安装管理 实际用来判断安装状态
    private InstallManagerImpl mInstallManager = InstallManagerImpl.getInstance(KyxMobileApplication.mContext);

    /**
     * View types returned by getItemViewType: position 0 maps to TYPE_HEADER and every other
     * position maps to TYPE_ITEM.
     */
    private static final int TYPE_HEADER = 0;  // Declaring Variable to Understand which View is being worked on
    // IF the view under inflation and population is header or Item
    private static final int TYPE_ITEM = 1;
    /**
     * Captured from a parent in onCreateViewHolder and never reset; it is used to resolve strings
     * and to start activities.
     */
    private Context mContext;

    /**
     * Receives clicks on the controller row; while it is unset, those clicks do nothing.
     */
    private View.OnClickListener handlerClickListener;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the first parent's context is kept, and later calls reuse it.
        if (mContext == null) {
            mContext = parent.getContext();
        }
        View v = null;
        if (viewType == TYPE_ITEM) {

            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_manage, parent, false); //Inflating the layout
        }
        if (viewType == TYPE_HEADER) {
            v = View.inflate(parent.getContext(), R.layout.view_header_placeholder, null);
        }
        ViewUtils.relayoutViewHierarchy(v);
        ViewHolder vhItem = new ViewHolder(v, viewType);  //Creating ViewHolder and passing the object of type view
        return vhItem; // Returning the created object
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only the item row has views to fill; a header holder's fields are all null, so binding
        // position 0 must be skipped.
        if (position != 0) {
            // 更新可下载个数
            int downloadCount = DownloadManagerImpl.getInstance(mContext).getCount();
            String downloadStr = mContext.getResources().getString(R.string.download_count);
            // The count is substituted into the resource's format string, and a count of 0 hides
            // the badge instead of showing it.
            String downloadCountStr = String.format(downloadStr, downloadCount);
            holder.downloadCountText.setText(downloadCountStr);
            if (downloadCount == 0) {
                holder.downloadCountText.setVisibility(View.GONE);
            } else {
                holder.downloadCountText.setVisibility(View.VISIBLE);
            }
            // 更新可升级个数
            int updateCount = GameUpdateManageImpl.getInstance(mContext).getUpdateFilterGamesCount();
            String updateStr = mContext.getResources().getString(R.string.update_count);
            String updateCountStr = String.format(updateStr, updateCount);
            holder.updateCountText.setText(updateCountStr);
            if (updateCount == 0) {
                holder.updateCountText.setVisibility(View.GONE);
            } else {
                holder.updateCountText.setVisibility(View.VISIBLE);
            }
            // 控制器
            ManagerBean historyBean = dm.getHistoryItem("com.selvatix.controller");
            ManagerBean downloadItem = getDownloadItem();
            if (null != downloadItem && null != downloadItem.getItem()) {
                // An installed controller hides the bar here, but the status checks below still
                // run, so STARTED or STARTING makes it visible again.
                boolean install = MobileUtils.isInstalled(mContext, "com.selvatix.controller");
                if (install) {
                    holder.downloadProgress.setVisibility(View.GONE);
                }
                DownloadStatus status = dm.getStatus(downloadItem.getItem());
                // STOPED and ERROR hide the bar. STARTED and STARTING show it on a fixed 0..100
                // scale, so a progress of 45 fills 45 percent. Any other status leaves the
                // visibility as the earlier steps set it.
                if (status == DownloadStatus.STOPED) {
                    holder.downloadProgress.setVisibility(View.GONE);
                } else if (status == DownloadStatus.ERROR) {
                    holder.downloadProgress.setVisibility(View.GONE);
                } else if (status == DownloadStatus.STARTED
                        || status == DownloadStatus.STARTING) {
                    holder.downloadProgress.setVisibility(View.VISIBLE);
                    int progress = downloadItem.getProgress();
                    holder.downloadProgress.setMax(100);
                    holder.downloadProgress.setProgress(progress);
                } else if (status == DownloadStatus.DOWNLOADED) {
                    // When the download is finished and the install manager reports no install
                    // running for the history bean, isWait is called for that bean; its return
                    // value is not read here.
                    if (!mInstallManager.isRunning(historyBean)) {
                        mInstallManager.isWait(historyBean);
                    }
                }
            } else {
                // No controller entry was found in the download list, so the progress bar is
                // hidden.
                holder.downloadProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 查询控制器的下载状态
     */
    public ManagerBean getDownloadItem() {
        // Scans the download list by index and returns the first bean whose item is a GameItem
        // with the controller package name. Beans with a null item are skipped. It returns null
        // when nothing matches, including when the count is 0.
        ManagerBean managerBean = null;
        int count = dm.getDownloadCount();
        for (int i = 0; i < count; i++) {
            managerBean = dm.getDownloadBeanByIndex(i);
            if (null != managerBean.getItem()) {
                if ("com.selvatix.controller".equals(((GameItem) managerBean.getItem()).getPackagename())) {
                    return managerBean;
                }
            }
        }
        return null;
    }


    @Override
    public int getItemCount() {
        // The count is fixed at two rows, the header plus the single menu row, and nothing here
        // changes it.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;

        return TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    /**
     * Holds the menu row's views. For a header holder, every field stays null because its switch
     * case assigns nothing.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView downloadCountText;
        public View manageLayout;
        public TextView updateCountText;
        public View updateLayout;
        public View unisntallLayout;
        public View controllerLayout;
        public View settingsLayout;
        public View aboutLayout;
        public ProgressBar downloadProgress;

        public ViewHolder(View itemView, int viewType) {
            super(itemView);
            switch (viewType) {
                case TYPE_ITEM:
                    manageLayout = itemView.findViewById(R.id.manage_layout);
                    updateLayout = itemView.findViewById(R.id.update_layout);
                    unisntallLayout = itemView.findViewById(R.id.uninstall_layout);
                    controllerLayout = itemView.findViewById(R.id.controller_layout);
                    settingsLayout = itemView.findViewById(R.id.settings_layout);
                    aboutLayout = itemView.findViewById(R.id.about_layout);
                    // Every menu row shares this adapter as its listener, and onClick tells them
                    // apart by view id.
                    manageLayout.setOnClickListener(ManageAdapter.this);
                    updateLayout.setOnClickListener(ManageAdapter.this);
                    unisntallLayout.setOnClickListener(ManageAdapter.this);
                    controllerLayout.setOnClickListener(ManageAdapter.this);
                    settingsLayout.setOnClickListener(ManageAdapter.this);
                    aboutLayout.setOnClickListener(ManageAdapter.this);

                    // These views are only updated in onBindViewHolder, which fills the download
                    // and update badges and the controller progress bar.
                    downloadCountText = (TextView) itemView.findViewById(R.id.download_count_text);
                    updateCountText = (TextView) itemView.findViewById(R.id.update_count_text);
                    downloadProgress = (ProgressBar) itemView.findViewById(R.id.download_progress);
                    break;
                case TYPE_HEADER:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A blank intent is created up front and most branches set a target class on it. The
        // manage branch replaces it with a new intent, and the controller branch never uses it.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.manage_layout:
                intent = new Intent(mContext, DownloadManagerActivity.class);
                mContext.startActivity(intent);
                break;
            case R.id.update_layout:
                Bundle bundle = new Bundle();
                // The update entry is the only one that passes extras, sending TYPE_UPDATE under
                // UpdateActivity.TYPE.
                bundle.putInt(UpdateActivity.TYPE, UpdateActivity.TYPE_UPDATE);
                intent.putExtras(bundle);
                intent.setClass(mContext, UpdateActivity.class);
                mContext.startActivity(intent);
                break;
            case R.id.uninstall_layout:
                intent.setClass(mContext, UninstallActivity.class);
                mContext.startActivity(intent);
                break;
            case R.id.controller_layout:
                if (handlerClickListener != null) {
                    handlerClickListener.onClick(v);
                }
                break;
            case R.id.settings_layout:
                intent.setClass(mContext, SettingActivity.class);
                mContext.startActivity(intent);
                break;
            case R.id.about_layout:
                intent.setClass(mContext, AboutActivity.class);
                mContext.startActivity(intent);
                break;

        }
    }

    /**
     * The field is read at click time, so calling this again replaces the earlier listener for any
     * later controller clicks.
     */
    public void setHandlerClickListener(View.OnClickListener handlerClickListener) {
        this.handlerClickListener = handlerClickListener;
    }
}
