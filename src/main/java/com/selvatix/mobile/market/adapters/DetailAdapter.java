/*
 * Drives a two-row RecyclerView for a game detail screen: row 0 is an empty placeholder header
 * whose top padding can be switched, and row 1 shows the description, attention notes, operation
 * instructions, screenshots and up to three related games of one GameItem. The GameItem comes from
 * setmGameItem, and row 1 binds nothing until one is set. Each related-game button gets its label
 * and progress from the download manager and install manager in refreshStatus. Tapping it runs
 * itemClick, which branches on the same installed and download states to open, update, resume,
 * stop or install the game. The click listeners are shared fields that find their target through
 * the clicked view's tag, so binding has to set those tags.
 */
package com.selvatix.mobile.market.adapters;

import android.content.Context;
import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvatix.core.manager.DownloadManagerImpl;
import com.selvatix.core.manager.InstallManagerImpl;
import com.selvatix.core.manager.ManagerBean;
import com.selvatix.core.manager.domain.DownloadStatus;
import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.core.utils.MobileUtils;
import com.selvatix.mobile.market.KyxMobileApplication;
import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.activities.BigScreenshotActivity;
import com.selvatix.mobile.market.activities.DetailActivity;
import com.selvatix.mobile.market.activities.DetailMoreGameActivity;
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
 * Holds a single GameItem rather than a list of items, so the number of rows does not depend on
 * the data.
 */
public class DetailAdapter extends RecyclerView.Adapter<DetailAdapter.ViewHolder> {
    /**
     * Taken from the first parent seen in onCreateViewHolder; the listeners, binding and status
     * refresh all use it, so they depend on a view holder having been created first.
     */
    private Context mContext;
    private GameItem mGameItem;
    /**
     * True means the next tap on the description toggle expands the text. There is one flag for
     * the whole adapter, not one per holder.
     */
    private boolean descMore = true;
    /**
     * Same expand flag as descMore, but for the operation instructions text.
     */
    private boolean operateMore = true;
    /**
     * Keeps the most recently inflated header view; headerViewSwitch pads it, so it is only set
     * once row 0 has been created.
     */
    private View headerView;

    /**
     * getItemViewType gives this type to position 0 and TYPE_ITEM to every other position.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    /**
     * Only replaces the stored item and does not notify the adapter, so callers must request a
     * refresh before row 1 shows the new data.
     */
    public void setmGameItem(GameItem mGameItem) {
        this.mGameItem = mGameItem;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Set once and never replaced, so a later parent with a different context does not change
        // it.
        if (mContext == null) {
            mContext = parent.getContext();
        }
        View view = null;
        // The body row is inflated against the parent so its layout params come from the XML, but
        // it is not attached; RecyclerView adds it itself.
        if (viewType == TYPE_ITEM) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fragment_detail, parent, false);
        }
        if (viewType == TYPE_HEADER) {
            // With a null root, View.inflate drops the layout params declared on the placeholder's
            // root element.
            view = View.inflate(parent.getContext(), R.layout.view_header_detail_placeholder, null);
            headerView = view;
        }
        // Runs on the inflated view of both types before the holder is built.
        ViewUtils.relayoutViewHierarchy(view);
        return new ViewHolder(view, viewType);
    }

    /**
     * Expands or collapses the description and operation texts. onBindViewHolder tags both toggle
     * layouts with their ViewHolder, and that tag is where this listener gets the text and arrow
     * views.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ViewHolder holder = null;
            Object tag = v.getTag();
            // A tag can be either a ViewHolder or a GameItem, so each is checked by type; the
            // switch below only uses the holder.
            if (tag instanceof ViewHolder) {
                holder = (ViewHolder) v.getTag();
            }
            GameItem gi = null;
            if (tag instanceof GameItem) {
                gi = (GameItem) v.getTag();
            }
            switch (v.getId()) {
                case R.id.more_desc_layout:
                    // Expanding sets 4444 max lines, which shows the whole text, and points the
                    // arrow up. Collapsing returns to 4 lines with a down arrow. For example, the
                    // first tap with descMore true expands and sets descMore to false, and the
                    // next tap collapses.
                    if (descMore) {
                        holder.descText.setMaxLines(4444);
                        holder.moreDescImg.setImageResource(R.drawable.kyx_update_up_arrow);
                    } else {
                        holder.descText.setMaxLines(4);
                        holder.moreDescImg.setImageResource(R.drawable.kyx_update_down_arrow);
                    }
                    // Negates the flag, so expand and collapse alternate on every tap.
                    descMore = !descMore ? true : false;
                    break;
                case R.id.more_operate_layout:
                    // Same expand and collapse steps as the description branch, driven by
                    // operateMore.
                    if (operateMore) {
                        holder.operateText.setMaxLines(4444);
                        holder.moreoperateImg.setImageResource(R.drawable.kyx_update_up_arrow);
                    } else {
                        holder.operateText.setMaxLines(4);
                        holder.moreoperateImg.setImageResource(R.drawable.kyx_update_down_arrow);
                    }
                    operateMore = !operateMore ? true : false;
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Opens the related-games list screen, built from the tid and mid of the first related game
     * that binding stored as the tag on moreView, with a localized title. A null tag makes the tap
     * do nothing.
     */
    private View.OnClickListener moreClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            GameItem gi = (GameItem) v.getTag();
            if (gi != null) {
                Intent detailIntent = new Intent(mContext, DetailMoreGameActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("tid", gi.getTid());
                bundle.putInt("mid", gi.getMid());
                bundle.putString("title", mContext.getResources().getString(R.string.related_game));
                detailIntent.putExtras(bundle);
                mContext.startActivity(detailIntent);
            }
        }
    };

    /**
     * Hands the GameItem tagged on a related-game button to itemClick, which chooses the action
     * from its installed and download state.
     */
    private View.OnClickListener downloadClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            GameItem gi = (GameItem) v.getTag();
            itemClick(gi);
        }
    };

    /**
     * Opens a detail screen for the tagged related game. The image and the whole slot both use
     * this listener.
     */
    private View.OnClickListener detailClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            GameItem gi = (GameItem) v.getTag();
            Intent detailIntent = new Intent(mContext, DetailActivity.class);
            Bundle bundle = new Bundle();
            // getAppid returns a boxed value, so null is mapped to 0 before unboxing; a null title
            // becomes an empty string.
            long appid = gi.getAppid() == null ? 0 : gi.getAppid();
            String title = gi.getTitle() == null ? "" : gi.getTitle();
            bundle.putLong("appid", appid);
            bundle.putString("title", title);
            detailIntent.putExtras(bundle);
            mContext.startActivity(detailIntent);
        }
    };

    /**
     * Body-row fields are looked up only for TYPE_ITEM. A header holder leaves them all null, so
     * binding must never touch them for position 0.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout screenshotLayout;// 截图

        public TextView carefulText;// 注意事项
        public TextView descText; // 游戏介绍
        public ImageView moreDescImg;
        public View moreDescLayout;// 更多游戏介绍

        public TextView operateText;// 操作说明
        public ImageView moreoperateImg;
        public View moreOperateLayout;// 更多操作说明

        public View moreView;

        public TextView typeTitleText;
        public TextView typeOneSpeed1;// 下载速度
        public RelativeLayout typeOneDownRL1;
        public TextView typeOneTitle1;// 相关游戏 游戏名
        public TextView typeOneDes1;// 相关游戏 大小
        public ImageView typeOneImg1;// 相关游戏图片
        public RelativeLayout typeOneClick1;
        public ProgressBar typeOneProgress1;// 下载进度
        public Button typeOneBtn1;

        public TextView typeOneSpeed2;// 下载速度
        public RelativeLayout typeOneDownRL2;
        public TextView typeOneTitle2;// 相关游戏 游戏名
        public TextView typeOneDes2;// 相关游戏 大小
        public ImageView typeOneImg2;// 相关游戏图片
        public RelativeLayout typeOneClick2;
        public ProgressBar typeOneProgress2;// 下载进度
        public Button typeOneBtn2;

        public TextView typeOneSpeed3;// 下载速度
        public RelativeLayout typeOneDownRL3;
        public TextView typeOneTitle3;// 相关游戏 游戏名
        public TextView typeOneDes3;// 相关游戏 大小
        public ImageView typeOneImg3;// 相关游戏图片
        public RelativeLayout typeOneClick3;
        public ProgressBar typeOneProgress3;// 下载进度
        public Button typeOneBtn3;

        /**
         * viewType decides which lookups run: the header needs none, and the body finds its text
         * sections first, then the three related-game slots.
         */
        public ViewHolder(View itemView, int viewType) {
            super(itemView);
            switch (viewType) {
                case TYPE_HEADER:
                    break;
                case TYPE_ITEM:
                    screenshotLayout = (LinearLayout) itemView.findViewById(R.id.screenshot_layout);
                    carefulText = (TextView) itemView.findViewById(R.id.careful_text);
                    descText = (TextView) itemView.findViewById(R.id.desc_text);
                    moreDescImg = (ImageView) itemView.findViewById(R.id.more_desc);
                    moreDescLayout = itemView.findViewById(R.id.more_desc_layout);

                    operateText = (TextView) itemView.findViewById(R.id.operate_text);
                    moreoperateImg = (ImageView) itemView.findViewById(R.id.operate_more);
                    moreOperateLayout = itemView.findViewById(R.id.more_operate_layout);

                    // Each related-game lookup first finds the related_include sub-layout and then
                    // searches inside it, so IDs in that included block are resolved within it.
                    // Slots 1 to 3 repeat the same structure of views.
                    moreView = itemView.findViewById(R.id.related_include).findViewById(R.id.title_more);
                    typeTitleText = (TextView) itemView.findViewById(R.id.related_include).findViewById(
                            R.id.typeTitleText);
                    typeOneSpeed1 = (TextView) itemView.findViewById(R.id.related_include).findViewById(
                            R.id.typeOneSpeed1);
                    typeOneTitle1 = (TextView) itemView.findViewById(R.id.related_include).findViewById(
                            R.id.typeOnetitle_1);
                    typeOneDes1 = (TextView) itemView.findViewById(R.id.related_include).findViewById(
                            R.id.typeOneDes_1);
                    typeOneImg1 = (ImageView) itemView.findViewById(R.id.related_include).findViewById(
                            R.id.typeOneImg_1);
                    typeOneClick1 = (RelativeLayout) itemView.findViewById(R.id.related_include).findViewById(
                            R.id.typeOneClick_1);
                    typeOneProgress1 = (ProgressBar) itemView.findViewById(R.id.related_include).findViewById(
                            R.id.typeOneProgress1);
                    typeOneBtn1 = (Button) itemView.findViewById(R.id.related_include).findViewById(R.id.typeOneBtn1);
                    typeOneDownRL1 = (RelativeLayout) itemView.findViewById(R.id.related_include).findViewById(
                            R.id.typeOneDownRL_1);
                    typeOneSpeed2 = (TextView) itemView.findViewById(R.id.related_include).findViewById(
                            R.id.typeOneSpeed2);
                    typeOneTitle2 = (TextView) itemView.findViewById(R.id.related_include).findViewById(
                            R.id.typeOnetitle_2);
                    typeOneDes2 = (TextView) itemView.findViewById(R.id.related_include).findViewById(
                            R.id.typeOneDes_2);
                    typeOneImg2 = (ImageView) itemView.findViewById(R.id.related_include).findViewById(
                            R.id.typeOneImg_2);
                    typeOneClick2 = (RelativeLayout) itemView.findViewById(R.id.related_include).findViewById(
                            R.id.typeOneClick_2);
                    typeOneProgress2 = (ProgressBar) itemView.findViewById(R.id.related_include).findViewById(
                            R.id.typeOneProgress2);
                    typeOneBtn2 = (Button) itemView.findViewById(R.id.related_include).findViewById(R.id.typeOneBtn2);
                    typeOneDownRL2 = (RelativeLayout) itemView.findViewById(R.id.related_include).findViewById(
                            R.id.typeOneDownRL_2);
                    typeOneSpeed3 = (TextView) itemView.findViewById(R.id.related_include).findViewById(
                            R.id.typeOneSpeed3);
                    typeOneTitle3 = (TextView) itemView.findViewById(R.id.related_include).findViewById(
                            R.id.typeOnetitle_3);
                    typeOneDes3 = (TextView) itemView.findViewById(R.id.related_include).findViewById(
                            R.id.typeOneDes_3);
                    typeOneImg3 = (ImageView) itemView.findViewById(R.id.related_include).findViewById(
                            R.id.typeOneImg_3);
                    typeOneClick3 = (RelativeLayout) itemView.findViewById(R.id.related_include).findViewById(
                            R.id.typeOneClick_3);
                    typeOneProgress3 = (ProgressBar) itemView.findViewById(R.id.related_include).findViewById(
                            R.id.typeOneProgress3);
                    typeOneBtn3 = (Button) itemView.findViewById(R.id.related_include).findViewById(R.id.typeOneBtn3);
                    typeOneDownRL3 = (RelativeLayout) itemView.findViewById(R.id.related_include).findViewById(
                            R.id.typeOneDownRL_3);
                    break;
            }
        }
    }

    /**
     * Returns true as soon as any non-null title, measured in pixels with the given TextView's
     * paint, is wider than width. It scans the whole list, not only the first three entries, and
     * an empty list or all-null titles give false. For example, with width 164 and a title
     * measuring 180 pixels, the result is true.
     */
    private boolean hasWideTitle(List<GameItem> type1datas, int width, TextView textview) {
        boolean twoLines = false;
        for (int i = 0; i < type1datas.size(); i++) {
            GameItem item = type1datas.get(i);
            if (item == null || item.getTitle() == null) {
                continue;
            }
            float measureText = textview.getPaint().measureText(item.getTitle());
            if (measureText > width) {
                twoLines = true;
                break;
            }
        }
        return twoLines;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Position 0 is the placeholder header and has nothing to bind.
        if (position != 0) {
            // With no game set, row 1 keeps whatever its views already show.
            if (mGameItem == null)
                return;
            holder.typeTitleText.setText(mContext.getResources().getString(R.string.related_game));
            holder.moreView.setOnClickListener(moreClick);
            holder.moreDescLayout.setOnClickListener(onClickListener);
            // Both toggle layouts share onClickListener and are told apart by view ID; the holder
            // tag lets that listener reach this row's text views.
            holder.moreDescLayout.setTag(holder);
            holder.moreOperateLayout.setOnClickListener(onClickListener);
            holder.moreOperateLayout.setTag(holder);
            // 游戏介绍
            String descString = mGameItem.getDescription();
            // Null fields become empty strings before Html.fromHtml, which parses the markup into
            // styled text.
            descString = descString == null ? "" : descString;

            holder.descText.setText(Html.fromHtml(descString));

            String attentionString = mGameItem.getAttention();
            attentionString = attentionString == null ? "" : attentionString;
            holder.carefulText.setText(Html.fromHtml(attentionString));
            // The attention text is removed from layout when empty, while the description stays
            // visible even when blank.
            if (TextUtils.isEmpty(attentionString)) {
                holder.carefulText.setVisibility(View.GONE);
            } else {
                holder.carefulText.setVisibility(View.VISIBLE);
            }

            String handleset = mGameItem.getHandleset();
            handleset = handleset == null ? "" : handleset;
            holder.operateText.setText(Html.fromHtml(handleset));

            // Only moreOperateLayout is shown or hidden here, depending on whether the
            // instructions are empty.
            if (TextUtils.isEmpty(handleset)) {
                holder.moreOperateLayout.setVisibility(View.GONE);
            } else {
                holder.moreOperateLayout.setVisibility(View.VISIBLE);
            }

            // 截图
            showScreenshot(holder);

            // 相关游戏
            List<GameItem> datas = mGameItem.getRelated();

            // The first slot is filled whenever the list is non-empty. Slots 2 and 3 are hidden
            // first and only made VISIBLE again when they are filled. For a list of length n, only the
            // first min(n, 3) entries are shown.
            holder.typeOneClick2.setVisibility(View.GONE);
            holder.typeOneClick3.setVisibility(View.GONE);
            // A null related list leaves every slot as it was, except slots 2 and 3, which were
            // just hidden. Slot 1's visibility is never changed by this method.
            if (datas != null) {
                // The width limit is 164 layout units multiplied by ViewUtils.SCALE. One decision
                // is shared by all filled slots, so all three titles get the same line count even
                // if only one title is long.
                boolean twoLines = hasWideTitle(datas, (int) (164 * ViewUtils.SCALE), holder.typeOneTitle1);
                // The first slot is only filled for a non-empty list; datas.get(0) is assumed
                // non-null here, unlike entries 1 and 2, which are checked.
                if (datas != null && datas.size() != 0) {
                    GameItem g0 = datas.get(0);
                    String title1 = g0.getTitle();
                    // A null title becomes an empty string so the TextView clears any text left
                    // from a previous binding.
                    title1 = title1 == null ? "" : g0.getTitle();
                    holder.typeOneTitle1.setText(title1);
                    if (twoLines) {
                        holder.typeOneTitle1.setLines(2);
                    } else {
                        holder.typeOneTitle1.setLines(1);
                    }

                    long size = g0.getSize();
                    // Formatter.formatFileSize turns the byte count into a short localized size
                    // with a unit, using the platform's rules for unit steps.
                    String sizeStr = Formatter.formatFileSize(mContext, size);
                    holder.typeOneDes1.setText(sizeStr);
                    ImageLoaderUtil.displayImage(holder.typeOneImg1, g0.getIconpath());
                    holder.typeOneImg1.setOnClickListener(detailClick);
                    // The tag is set together with detailClick so the listener can find which game
                    // was tapped; the image, slot and button of slot 1 all carry g0.
                    holder.typeOneImg1.setTag(g0);
                    holder.typeOneClick1.setOnClickListener(detailClick);
                    holder.typeOneClick1.setTag(g0);
                    holder.typeOneBtn1.setOnClickListener(downloadClick);
                    holder.typeOneBtn1.setTag(g0);

                    // moreClick reads this tag, so the related-games screen is always opened from
                    // the first related game's tid and mid.
                    holder.moreView.setTag(g0);
                    holder.moreView.setTag(R.id.operate_more, 1);
                    // Gives the button the label, background and progress that match the game's
                    // current state.
                    refreshStatus(holder.typeOneDownRL1, holder.typeOneBtn1, holder.typeOneProgress1,
                            holder.typeOneSpeed1, g0);

                    // A slot is filled only when the list reaches its index and that entry is
                    // non-null. For example, a list of two shows slots 1 and 2, while slot 3 stays
                    // hidden from the earlier GONE.
                    if (datas.size() >= 2) {
                        if (datas.get(1) != null) {
                            holder.typeOneClick2.setVisibility(View.VISIBLE);
                            GameItem g1 = datas.get(1);
                            String title2 = g1.getTitle();
                            title2 = title2 == null ? "" : g1.getTitle();
                            holder.typeOneTitle2.setText(title2);
                            if (twoLines) {
                                holder.typeOneTitle2.setLines(2);
                            } else {
                                holder.typeOneTitle2.setLines(1);
                            }
                            // Reuses the size and sizeStr locals from slot 1; each slot formats
                            // its own game's byte count.
                            size = g1.getSize();
                            sizeStr = Formatter.formatFileSize(mContext, size);
                            holder.typeOneDes2.setText(sizeStr);
                            ImageLoaderUtil.displayImage(holder.typeOneImg2, g1.getIconpath());
                            holder.typeOneImg2.setOnClickListener(detailClick);
                            holder.typeOneImg2.setTag(g1);
                            holder.typeOneClick2.setOnClickListener(detailClick);
                            holder.typeOneClick2.setTag(g1);
                            holder.typeOneBtn2.setOnClickListener(downloadClick);
                            holder.typeOneBtn2.setTag(g1);
                            refreshStatus(holder.typeOneDownRL2, holder.typeOneBtn2, holder.typeOneProgress2,
                                    holder.typeOneSpeed2, g1);
                        }
                    }
                    // Same fill steps as slot 2, for the third entry; entries past the third are
                    // not shown.
                    if (datas.size() >= 3) {
                        if (datas.get(2) != null) {
                            holder.typeOneClick3.setVisibility(View.VISIBLE);
                            GameItem g2 = datas.get(2);
                            String title3 = g2.getTitle();
                            title3 = title3 == null ? "" : g2.getTitle();
                            holder.typeOneTitle3.setText(title3);
                            if (twoLines) {
                                holder.typeOneTitle3.setLines(2);
                            } else {
                                holder.typeOneTitle3.setLines(1);
                            }
                            size = g2.getSize();
                            sizeStr = Formatter.formatFileSize(mContext, size);
                            holder.typeOneDes3.setText(sizeStr);
                            ImageLoaderUtil.displayImage(holder.typeOneImg3, g2.getIconpath());
                            holder.typeOneImg3.setOnClickListener(detailClick);
                            holder.typeOneImg3.setTag(g2);
                            holder.typeOneClick3.setOnClickListener(detailClick);
                            holder.typeOneClick3.setTag(g2);
                            holder.typeOneBtn3.setOnClickListener(downloadClick);
                            holder.typeOneBtn3.setTag(g2);
                            refreshStatus(holder.typeOneDownRL3, holder.typeOneBtn3, holder.typeOneProgress3,
                                    holder.typeOneSpeed3, g2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Created when the adapter is constructed; refreshStatus and itemClick both check install
     * progress through it.
     */
    private InstallManagerImpl mInstallManager = InstallManagerImpl.getInstance(mContext);
    /**
     * Shared by itemClick and refreshStatus, so the label drawn and the action taken on tap come
     * from the same download status.
     */
    private DownloadManagerImpl dm = DownloadManagerImpl.getInstance(mContext);

    // 相关游戏下载按钮点击：打开、下载、暂停、安装或更新
    private void itemClick(GameItem gi) {
        // Set only when the game is installed, its local version is known and older than the
        // remote one; it matters only in the final else branch.
        boolean isUpdate = false;
        //item 已安装
        if (MobileUtils.isInstalled(mContext, gi.getPackagename())) {
            GameItem localGame = ApplicationStore.getInstance().getLocalGame(gi.getPackagename());
            // -1 means no local record was found, which is treated like an up-to-date install, so
            // the game is simply opened.
            int localversionCode = -1;
            if (localGame != null) {
                localversionCode = localGame.getVersioncode();
            }

            //item 是否有升级
            if (!(localversionCode == -1 || localversionCode >= gi.getVersioncode())) {
                isUpdate = true;
            } else {
                try {
                    // Opening uses the application-wide context; a failure is printed and the
                    // method returns without starting a download.
                    MobileUtils.startApp(KyxMobileApplication.mContext, gi.getPackagename());
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;

            }
        }

        // Both lookups use the same game. The STOPED, ERROR, STARTED, STARTING and WAIT branches
        // read bean.getItem(), so in those states a download bean is expected to exist.
        DownloadStatus status = dm.getStatus(gi);
        final ManagerBean bean = dm.getDownloadBean(gi);
        // A stopped download is resumed by re-running the network and file checks on the bean's
        // item.
        if (status == DownloadStatus.STOPED) {
            // 检验当前手机环境，继续下载
            EnvCheckUtils.networkAndFileEnv(mContext, (GameItem) bean.getItem());
        } else if (status == DownloadStatus.ERROR) {
            // An errored download goes through the same checks as a stopped one.
            EnvCheckUtils.networkAndFileEnv(mContext, (GameItem) bean.getItem());
        } else if (status == DownloadStatus.STARTED || status == DownloadStatus.STARTING) {
            // Tapping a running or starting download stops it.
            dm.stop(bean.getItem());
        } else if (status == DownloadStatus.WAIT) {
            // A queued download is also stopped by a tap.
            dm.stop(bean.getItem());
        } else if (status == DownloadStatus.DOWNLOADED) {
            // Once downloaded, the action depends on the history bean; when it is null the tap
            // does nothing.
            ManagerBean historyBean = dm.getHistoryBean(gi);
            if (historyBean != null) {
                // A running or waiting install is stopped instead of being started again.
                if (mInstallManager.isRunning(historyBean)) { //正在安装
                    mInstallManager.stop(historyBean);
                } else if (mInstallManager.isWait(historyBean)) { //等待安装
                    mInstallManager.stop(historyBean);
                } else { //安装
                    // The install goes through apkCombine first, and install is only called in its
                    // callback, so it waits for that step to report back. The new bean is built
                    // with id -2 and DOWNLOADED status from a copy made by
                    // KyxUtils.returnGameItem.
                    GameItem gameItem = KyxUtils.returnGameItem((GameItem) historyBean.getItem());
                    final ManagerBean managerBean = new ManagerBean(-2, DownloadStatus.DOWNLOADED, gameItem);
                    GameApkConbineManage.getInstance(mContext).apkCombine(mContext, (GameItem) managerBean.getItem(),
                            new GameApkConbineManage.APKConbineCallBack() {
                                @Override
                                public void onCallBack() {
                                    InstallManagerImpl.getInstance(mContext).install(managerBean);
                                }
                            }, false);
                }
            }
        } else {
            // Reached for any status not handled above. An installed but outdated game starts an
            // update when update data is found, and nothing happens when it is null.
            if (isUpdate) {
                GameItem readGameUpdataData = GameUpdateManageImpl.getInstance(mContext).readGameUpdataDataFilter(
                        mContext, gi);
                if (readGameUpdataData != null) {
                    UpdateService.update(readGameUpdataData, mContext);
                }
            } else {
                // A new download first checks network, free space and file environment.
                EnvCheckUtils.networkAndSpaceAndFileEnv(mContext, gi);
            }
        }
    }

    /**
     * 根据状态刷新列表
     */
    private void refreshStatus(RelativeLayout bg, Button downButton, ProgressBar progressBar, TextView speed,
                               GameItem gi) {
        // Reused views keep their old look, so each call first resets the defaults: progress
        // hidden, white text and the default background. The branches below then override these
        // for the current state.
        DownloadStatus status = dm.getStatus(gi);
        ManagerBean bean = dm.getDownloadBean(gi);
        progressBar.setVisibility(View.GONE);
        speed.setTextColor(mContext.getResources().getColor(R.color.kyx_ffffff));
        bg.setBackgroundResource(R.drawable.download_def_bg);

        boolean isUpdate = false;
        // Uses the same installed and version rule as itemClick, so the label shown matches what a
        // tap will do. An installed game that is up to date shows the open label and skips the
        // download states.
        if (MobileUtils.isInstalled(mContext, gi.getPackagename())) {
            GameItem localGame = ApplicationStore.getInstance().getLocalGame(gi.getPackagename());
            int localversionCode = -1;
            if (localGame != null) {
                localversionCode = localGame.getVersioncode();
            }
            if (!(localversionCode == -1 || localversionCode >= gi.getVersioncode())) {
                isUpdate = true;
            } else {
                bg.setBackgroundResource(R.drawable.pause_def_bg);
                speed.setTextColor(mContext.getResources().getColor(R.color.kyx_333333));
                speed.setText(R.string.open_btn);
                return;
            }

        }

        // A stopped download shows its saved progress and the continue label.
        if (status == DownloadStatus.STOPED) {
            bg.setBackgroundResource(R.drawable.pause_def_bg);
            speed.setTextColor(mContext.getResources().getColor(R.color.kyx_333333));
            // 显示中间的进度
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(bean.getProgress());
            speed.setText(mContext.getResources().getString(R.string.continue_btn));
        } else if (status == DownloadStatus.ERROR) {
            bg.setBackgroundResource(R.drawable.pause_def_bg);
            speed.setTextColor(mContext.getResources().getColor(R.color.kyx_333333));
            // 显示中间的进度
            int progress = bean.getProgress();
            progressBar.setProgress(progress);
            progressBar.setVisibility(View.VISIBLE);
            speed.setText(mContext.getResources().getString(R.string.redownload_btn));
        } else if (status == DownloadStatus.STARTED || status == DownloadStatus.STARTING) {
            bg.setBackgroundResource(R.drawable.pause_def_bg);
            speed.setTextColor(mContext.getResources().getColor(R.color.kyx_333333));
            // 显示中间的进度
            int progress = bean.getProgress();
            progressBar.setProgress(progress);
            progressBar.setVisibility(View.VISIBLE);
            // The last speed text is shown while it is non-empty; otherwise a generic downloading
            // label takes its place.
            String speedStr = bean.getPreviousSpeedText();
            if (!TextUtils.isEmpty(speedStr)) {
                speed.setText(bean.getPreviousSpeedText());
            } else {
                speed.setText(mContext.getResources().getString(R.string.replay_downloading));
            }
        } else if (status == DownloadStatus.WAIT) {
            // 显示中间的进度
            speed.setText(mContext.getResources().getString(R.string.wait_btn));
            int progressInt = bean.getProgress();
            progressBar.setProgress(progressInt);
        } else if (status == DownloadStatus.DOWNLOADED) {
            // 显示安装
            ManagerBean historyBean = dm.getHistoryBean(gi);
            if (mInstallManager.isRunning(historyBean)) {
                speed.setTextColor(mContext.getResources().getColor(R.color.kyx_333333));
                // 显示中间的进度
                int progress = historyBean.getProgress();
                progressBar.setProgress(progress);
                progressBar.setVisibility(View.VISIBLE);
                // While an install is running, the label changes to installing only when the
                // bean's verify flag is set.
                if (historyBean.isVerify()) {
                    speed.setText(R.string.installing_btn);
                }
            } else if (mInstallManager.isWait(historyBean)) {
                speed.setTextColor(mContext.getResources().getColor(R.color.kyx_333333));
                // 显示中间的进度
                int progress = historyBean.getProgress();
                progressBar.setProgress(progress);
                progressBar.setVisibility(View.VISIBLE);
                speed.setText(R.string.installing_btn);
            } else {
                speed.setText(R.string.install_btn);
            }
        } else {
            // Any other status shows update or download, matching the final branch of itemClick.
            if (isUpdate) {
                speed.setText(mContext.getResources().getString(R.string.update_btn));
            } else {
                speed.setText(mContext.getResources().getString(R.string.download_btn));
            }
        }
    }

    /**
     * Switches the header's top padding between DetailActivity.mMinHeader and 64 layout units
     * less, both scaled by ViewUtils.getScaleNum. It uses headerView, so row 0 must already have
     * been created.
     */
    public void headerViewSwitch(boolean isMore) {
        if (isMore) {
            headerView.setPadding(0, ViewUtils.getScaleNum(DetailActivity.mMinHeader), 0, 0);
        } else {
            headerView.setPadding(0, ViewUtils.getScaleNum(DetailActivity.mMinHeader - 64), 0, 0);
        }
    }

    /**
     * 刷新截图
     */
    private void showScreenshot(ViewHolder holder) {
        // Bound holders keep their children, so earlier screenshot views are removed before new
        // ones are added; a null or empty array leaves the row empty.
        holder.screenshotLayout.removeAllViews();
        int index = 0;
        String[] sc = mGameItem.getSmallscreenshot();
        if (sc != null && sc.length > 0) {
            for (String screenshotID : sc) {
                ImageView screenshotView = new ImageView(mContext);
                // The tag stores each screenshot's position, so a tap opens the large screenshot
                // screen at that index together with the whole GameItem as a parcelable.
                screenshotView.setTag(R.id.tag, index);
                index++;
                screenshotView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Shadows the outer counter; it reads the fixed index stored on the tapped
                        // view, not the counter's final value.
                        int index = (Integer) v.getTag(R.id.tag);
                        Intent bsIntent = new Intent(mContext, BigScreenshotActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("game_item", mGameItem);
                        bundle.putInt("index", index);
                        bsIntent.putExtras(bundle);
                        mContext.startActivity(bsIntent);
                    }
                });
                screenshotView.setScaleType(ImageView.ScaleType.FIT_XY);
                screenshotView.setFocusable(true);
                // Each screenshot is 534 by 300 layout units, scaled, with a scaled left margin of
                // 10, and FIT_XY stretches the image to that box.
                int height = ViewUtils.getScaleNum(300);
                int width = ViewUtils.getScaleNum(534);
                LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(width, height);
                vp.leftMargin = ViewUtils.getScaleNum(10);
                holder.screenshotLayout.addView(screenshotView, vp);
                // An empty screenshot URL gets the default detail drawable instead of a network
                // load.
                if (!TextUtils.isEmpty(screenshotID)) {
                    ImageLoaderUtil.displayImage(screenshotID, screenshotView,
                            ImageLoaderUtil.getDetailScreenDisplayImageOptions());
                } else {
                    screenshotView.setImageResource(R.drawable.detail_icon_def);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Always two rows, the placeholder header and the body, whether or not a game has been
        // set.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 counts as the header, so every other position is created as a body row.
        return isPositionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }
}
