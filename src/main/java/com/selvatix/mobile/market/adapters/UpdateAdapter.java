/*
 * Shows games that have an update in a RecyclerView, with rows comparing the installed version
 * name to the new one and showing the new size and an expandable description. Each row's button
 * label and layout follow the game's download and install state, read from the DownloadManagerImpl
 * and InstallManagerImpl singletons on every bind, with viewStateSwitch choosing between the
 * progress layout and the normal one. The item and position are tagged on the row container;
 * onClick climbs to it with getTargetParent and forwards both to the listener. currentType, fixed
 * at construction, makes rows act as the ignored list.
 */
package com.selvatix.mobile.market.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.Formatter;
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
import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.activities.UpdateActivity;
import com.selvatix.mobile.market.interfaces.OnRecyclerViewItemClickListener;
import com.selvatix.mobile.market.utils.ImageLoaderUtil;
import com.selvatix.mobile.market.utils.ViewUtils;
import com.selvatix.mobile.market.utils.uninstall.ApplicationStore;

import java.util.List;

/**
 * 有更新adapter
 * 
 */
public class UpdateAdapter extends RecyclerView.Adapter<UpdateAdapter.ViewHolder> implements
    View.OnClickListener {

    /**
     * 下载状态
     */
    private static final int DOWNLOAD = 0x100;

    /**
     * 普通状态
     */
    private static final int NORMAL = 0x101;

    /**
     * 头部VIEW
     */
    private final static int TYPE_HEADER = 0;
    /**
     * 内容VIEW
     */
    private final static int TYPE_ITEM = 1;

    private OnRecyclerViewItemClickListener onRecyclerViewItemClickListener;
    private Context mContext;
    private List<GameItem> datas;
    private DownloadManager dm;
    private InstallManagerImpl mInstallManager;
    /**
     * Compared with UpdateActivity.TYPE_IGNORE; it is set only in the constructor, so one adapter
     * instance serves one kind of list.
     */
    private int currentType = 0;

    public UpdateAdapter(List<GameItem> datas, Context context, int currentType) {
        this.mContext = context;
        this.datas = datas;
        this.currentType = currentType;
        // Both managers are fetched once here and queried again on every bind.
        dm = DownloadManagerImpl.getInstance(context);
        mInstallManager = InstallManagerImpl.getInstance(context);
    }

    public void clearDatas() {
        if (datas != null) {
            datas.clear();
        }
    }

    public void setDatas(List<GameItem> datas) {
        this.datas = datas;
    }

    public OnRecyclerViewItemClickListener getOnRecyclerViewItemClickListener() {
        return onRecyclerViewItemClickListener;
    }

    public void setOnRecyclerViewItemClickListener(
        OnRecyclerViewItemClickListener onRecyclerViewItemClickListener) {
        this.onRecyclerViewItemClickListener = onRecyclerViewItemClickListener;
    }

    @Override
    public UpdateAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(parent.getContext(), R.layout.item_update, null);
        ViewUtils.relayoutViewHierarchy(view);
        ViewHolder vh = null;
        vh = new ViewHolder(view, viewType);
        return vh;
    }

    @Override
    public void onBindViewHolder(UpdateAdapter.ViewHolder holder, int position) {
        // When currentType is TYPE_IGNORE, the button reads cancel_ignored, setExpand never touches
        // the ignore button, and the whole download-state block below is skipped.
        if (currentType == UpdateActivity.TYPE_IGNORE) {
            holder.downloadBtn.setText(getString(mContext, R.string.cancel_ignored, null));
        }
        // All three views route to the same onClick, and the listener tells them apart only
        // through the view it receives.
        holder.layoutBottom.setOnClickListener(this);
        holder.downloadBtn.setOnClickListener(this);
        holder.ignoreBtn.setOnClickListener(this);

        if (this.datas != null && this.datas.size() != 0) {
            GameItem item = this.datas.get(position);
            // Tags go on the parent of layoutBottom, which getTargetParent expects to be the
            // update_item view; the position is stored as an Integer here.
            View pv = (View) holder.layoutBottom.getParent();
            pv.setTag(item);
            pv.setTag(R.id.position, position);
            // Runs on every bind so that a recycled row resets its arrow, description, dividers
            // and ignore button to this item's expand flag.
            setExpand(item, holder, position);
            String iconpath = item.getIconpath();
            String newversion = item.getVersion();
            String size = Formatter.formatFileSize(mContext, item.getSize());
            String desc = item.getUpdateContent();
            // Builds an HTML fragment such as "1.2.0 --> 1.3.0" with the arrow and the new version
            // in orange; Html.fromHtml renders the &nbsp; and &gt; entities.
            String html = getUpdateGameOldVersion(item.getPackagename()) + " "
                + "<font color='#ff833f'>&nbsp;--&gt;&nbsp;" + newversion + "</font>";
            holder.titleText.setText(item.getTitle());
            holder.versionText.setText(Html.fromHtml(html));
            holder.sizeText.setText(getString(mContext, R.string.update_newsize, size));

            // Both the short and the expanded description views get the same text, and setExpand
            // decides which one is visible.
            if (!TextUtils.isEmpty(desc)) {
                holder.descText.setText(desc);
                holder.descLauchText.setText(desc);
            } else {
                String nonetext = getString(mContext, R.string.none, null);
                holder.descText.setText(nonetext);
                holder.descLauchText.setText(nonetext);
            }

            if (!TextUtils.isEmpty(iconpath)) {
                ImageView iv = holder.iconImg;
                if (iv != null) {
                    // The icon path cached in the ImageView's tag skips reloading when a recycled
                    // row is bound again to the same icon.
                    String orig_path = (String) iv.getTag();
                    if (!iconpath.equals(orig_path)) {
                        iv.setTag(iconpath);
                        ImageLoaderUtil.displayImage(iconpath, iv, null);
                    }
                }
            } else {
                // Clearing the tag makes the next row that has a real path load its image instead
                // of matching a stale tag.
                holder.iconImg.setImageDrawable(null);
                holder.iconImg.setTag(null);
                holder.iconImg.setBackgroundResource(R.drawable.icon_def_130);
            }

            if (currentType != UpdateActivity.TYPE_IGNORE) {
                // An installed game whose local version code is unknown (-1) or at least the
                // offered one, e.g. local 12 against offered 12, shows Open in the normal layout,
                // and the bind returns before any download state is read.
                if (MobileUtils.isInstalled(mContext, item.getPackagename())) {
                    GameItem localItem =
                        ApplicationStore.getInstance().getLocalGame(item.getPackagename());
                    int versionCode = -1;
                    if (localItem != null) {
                        versionCode = localItem.getVersioncode();
                    }
                    if (versionCode == -1 || versionCode >= item.getVersioncode()) {
                        if (currentType != UpdateActivity.TYPE_IGNORE) {
                            viewStateSwitch(holder, NORMAL);
                            holder.downloadBtn.setText(R.string.open_btn);
                            return;
                        }
                    }
                }

                // From here on the download layout is the default, and later branches may switch
                // back to NORMAL.
                viewStateSwitch(holder, DOWNLOAD);
                // dowmBean is dereferenced in the STOPED, STARTED/STARTING and WAIT branches, so
                // for those statuses the manager is expected to hold a bean for the item.
                ManagerBean dowmBean = this.dm.getDownloadBean(item);
                DownloadStatus dowmState = this.dm.getStatus(item);
                // Paused: a Continue button, grey state text and the pause progress drawable at
                // the stored percentage.
                if (dowmState == DownloadStatus.STOPED) {
                    holder.downloadBtn.setText(R.string.continue_btn);
                    holder.stateText.setText(R.string.paused_btn);
                    holder.downloadBtn.setTextColor(mContext.getResources().getColor(
                        R.color.kyx_333333));
                    holder.downloadBtn.setBackgroundResource(R.drawable.download_btn);
                    int color = mContext.getResources().getColor(R.color.kyx_999999);
                    holder.stateText.setTextColor(color);
                    Drawable bg = mContext.getResources().getDrawable(R.drawable.pause_progressbar);
                    holder.downloadProgress.setProgressDrawable(bg);
                    int progress = dowmBean.getProgress();
                    holder.downloadProgress.setMax(100);
                    holder.downloadProgress.setProgress(progress);
                } else if (dowmState == DownloadStatus.ERROR) {
                    holder.downloadBtn.setBackgroundResource(R.drawable.show_download_btn);
                    holder.downloadBtn.setText(R.string.download_btn);
                    holder.downloadBtn.setTextColor(mContext.getResources().getColor(R.color.kyx_ffffff));
                    holder.stateText.setText(R.string.error_btn);
                    holder.downloadProgress.setProgress(0);
                    int color = mContext.getResources().getColor(R.color.kyx_999999);
                    holder.stateText.setTextColor(color);
                } else if (dowmState == DownloadStatus.STARTED
                    || dowmState == DownloadStatus.STARTING) {
                    holder.downloadBtn.setTextColor(mContext.getResources().getColor(
                        R.color.kyx_333333));
                    holder.downloadBtn.setBackgroundResource(R.drawable.download_btn);
                    Drawable bg =
                        mContext.getResources().getDrawable(R.drawable.downloading_progressbar);
                    holder.downloadProgress.setProgressDrawable(bg);
                    holder.downloadBtn.setText(R.string.pause_btn);
                    // Progress is a percentage, so with the maximum set to 100 a value of 45 fills
                    // 45% of the bar.
                    int p = dowmBean.getProgress();
                    holder.downloadProgress.setMax(100);
                    holder.downloadProgress.setProgress(p);
                    // The speed text is shown in green when present; otherwise a generic
                    // downloading message appears.
                    String numstring = dowmBean.getPreviousSpeedText();
                    if (!TextUtils.isEmpty(numstring)) {
                        int color = mContext.getResources().getColor(R.color.kyx_06bf5c);
                        holder.stateText.setTextColor(color);
                        holder.stateText.setText(numstring);
                    } else {
                        holder.stateText.setText(mContext.getResources().getString(
                            R.string.replay_downloading));
                    }
                } else if (dowmState == DownloadStatus.WAIT) {
                    holder.stateText.setText(mContext.getResources().getString(R.string.wait_btn));
                    holder.downloadBtn.setText(R.string.wait_btn);
                    holder.stateText.setTextColor(mContext.getResources().getColor(R.color.kyx_999999));
                    holder.downloadProgress.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.pause_progressbar));
                    holder.downloadProgress.setProgress(dowmBean.getProgress());
                } else if (dowmState == DownloadStatus.DOWNLOADED) {
                    ManagerBean bean = this.dm.getHistoryBean(item);
                    if (this.mInstallManager.isRunning(bean)) {
                        Drawable bg =
                            mContext.getResources().getDrawable(R.drawable.downloading_progressbar);
                        holder.downloadProgress.setProgressDrawable(bg);
                        int p = bean.getProgress();
                        holder.downloadProgress.setMax(100);
                        holder.downloadProgress.setProgress(p);
                        holder.stateText.setText(mContext.getResources().getString(R.string.installing_btn));
                        holder.downloadBtn.setText(R.string.installing_btn);
                    } else {
                        // A queued install and a running one both keep the installing label on the
                        // button; only the state text differs.
                        if (this.mInstallManager.isWait(bean)) {
                            holder.stateText.setText(mContext.getResources().getString(R.string.wait_install_btn));
                            holder.downloadBtn.setText(R.string.installing_btn);
                        } else {
                            viewStateSwitch(holder, NORMAL);
                            holder.downloadBtn.setText(R.string.install_btn);
                        }
                    }
                } else {
                    // Any other status falls back to the normal layout and offers the update.
                    viewStateSwitch(holder, NORMAL);
                    holder.downloadBtn.setText(mContext.getResources().getString(R.string.update_btn));
                }
            }
        }
    }

    /**
     * After either case exactly one of the two layouts is visible; any other type value leaves the
     * visibility as it was.
     */
    private void viewStateSwitch(UpdateAdapter.ViewHolder holder, int type) {
        switch (type) {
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

    /**
     * 获取本地安装的游戏的应用信息。
     * 
     * @param pname
     *            安装包名
     * @return 获取本地游戏的版本信息。
     */
    private String getUpdateGameOldVersion(String pname) {
        // Version name of the package installed on the device, shown to the left of the arrow in
        // the version line.
        return MobileUtils.getPackageVersionName(mContext, pname);
    }

    /**
     * 隐藏显示更新信息
     * 
     * @param g
     *            游戏对象
     */
    private void setExpand(GameItem g, UpdateAdapter.ViewHolder holder, int pos) {
        // Expanded shows the up arrow, the full description, the bottom divider and the ignore
        // button; collapsed shows the down arrow, the short description and the top divider
        // instead.
        if (g.isExpand()) {
            // setBackground exists from API 16 on; older devices use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= 16) {
                holder.imgArrow.setBackground(mContext.getResources().getDrawable(
                    R.drawable.kyx_update_up_arrow));
            } else {
                holder.imgArrow.setBackgroundDrawable(mContext.getResources().getDrawable(
                    R.drawable.kyx_update_up_arrow));
            }
            holder.line.setVisibility(View.INVISIBLE);
            holder.descText.setVisibility(View.INVISIBLE);
            holder.descLauchText.setVisibility(View.VISIBLE);
            holder.lineBottom.setVisibility(View.VISIBLE);
            // The ignore button is only toggled when currentType is not TYPE_IGNORE.
            if (currentType != UpdateActivity.TYPE_IGNORE) {
                holder.ignoreBtn.setVisibility(View.VISIBLE);
            }
        } else {
            if (Build.VERSION.SDK_INT >= 16) {
                holder.imgArrow.setBackground(mContext.getResources().getDrawable(
                    R.drawable.kyx_update_down_arrow));
            } else {
                holder.imgArrow.setBackgroundDrawable(mContext.getResources().getDrawable(
                    R.drawable.kyx_update_down_arrow));
            }
            holder.line.setVisibility(View.VISIBLE);
            holder.descText.setVisibility(View.VISIBLE);
            holder.descLauchText.setVisibility(View.GONE);
            holder.lineBottom.setVisibility(View.GONE);
            if (currentType != UpdateActivity.TYPE_IGNORE) {
                holder.ignoreBtn.setVisibility(View.GONE);
            }
        }
    }

    private String getString(Context context, int sid, String indexString) {
        if (indexString == null) {
            return context.getResources().getString(sid);
        } else {
            return context.getResources().getString(sid, indexString);
        }
    }

    @Override
    public int getItemCount() {
        return datas != null ? datas.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return isPositionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    /**
     * Returns null when no list is set; a position out of range still throws from List.get.
     */
    public GameItem getItem(int position) {
        return datas != null ? datas.get(position) : null;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    @Override
    public void onClick(View view) {
        if (this.onRecyclerViewItemClickListener != null) {
            View v = getTargetParent(view);
            GameItem item = null;
            item = (GameItem) v.getTag();
            // The listener receives -1 when the container carries no position tag.
            int position = -1;
            Object obj = v.getTag(R.id.position);
            if (obj != null) {
                // obj + "" turns the Integer tag into its decimal text, so parseInt recovers the
                // same number.
                position = Integer.parseInt(obj + "");
            }
            this.onRecyclerViewItemClickListener.onItemClick(view, item, position);
        }
    }

    /**
     * 根据条件获取特定的父View
     * 
     * @param v
     *            传递当前的View
     * @return 特定的父View
     */
    private View getTargetParent(View v) {
        // Walks up the parents recursively until it reaches the view with id update_item, so the
        // clicked view must be a descendant of that container.
        View result = (View) v.getParent();
        if (result.getId() != R.id.update_item) {
            result = getTargetParent(result);
        }
        return result;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView iconImg;
        public TextView titleText;
        public TextView versionText;
        public TextView sizeText;
        public Button downloadBtn;
        public TextView descText;
        public TextView descLauchText;
        public TextView ignoreBtn;
        public ImageView imgArrow;
        public RelativeLayout layoutBottom;
        public View line;
        public View lineBottom;
        public ProgressBar downloadProgress;
        public TextView stateText;
        public View downloadLayout;
        public View normalLayout;

        /**
         * Looks up each child view once, so binds can use the fields instead of calling
         * findViewById again.
         */
        public ViewHolder(View v, int viewType) {
            super(v);
            iconImg = (ImageView) itemView.findViewById(R.id.icon_img);
            titleText = (TextView) itemView.findViewById(R.id.title_text);
            versionText = (TextView) itemView.findViewById(R.id.version_text);
            sizeText = (TextView) itemView.findViewById(R.id.size_text);
            downloadBtn = (Button) itemView.findViewById(R.id.download_btn);
            descText = (TextView) itemView.findViewById(R.id.update_desc_text);
            descLauchText = (TextView) itemView.findViewById(R.id.update_desc_text_lauch);
            ignoreBtn = (TextView) itemView.findViewById(R.id.update_ignore);
            imgArrow = (ImageView) itemView.findViewById(R.id.update_arrow);
            layoutBottom = (RelativeLayout) itemView.findViewById(R.id.update_bottom);
            line = itemView.findViewById(R.id.line);
            lineBottom = itemView.findViewById(R.id.lineBottom);
            downloadProgress = (ProgressBar) itemView.findViewById(R.id.download_progress);
            stateText = (TextView) itemView.findViewById(R.id.state_text);
            downloadLayout = itemView.findViewById(R.id.download_layout);
            normalLayout = itemView.findViewById(R.id.normal_layout);
        }

    }
}
