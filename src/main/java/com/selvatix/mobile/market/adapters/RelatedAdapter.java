/*
 * Fills a two-row RecyclerView on a game's detail screen. Row 0 is a header placeholder whose top
 * padding the screen switches through headerViewSwitch. Row 1 shows two sections of up to three
 * games each, one from the game's firmgame list and one from its handlegame list. setmGameItem
 * must supply the game before the content row is bound, or that row is left unfilled. For each
 * shown game, refreshStatus picks the button label, background and progress from the install state
 * and the download manager's status, and a tap on the button goes through itemClick, which acts on
 * that same state. Each GameItem is stored as a view tag during binding and read back by the click
 * listeners.
 */
package com.selvatix.mobile.market.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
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
 * Position 0 always maps to the header type and position 1 to the content type; see getItemCount
 * and getItemViewType.
 */
public class RelatedAdapter extends RecyclerView.Adapter<RelatedAdapter.ViewHolder> {

    /**
     * View type ids. onBindViewHolder also compares TYPE_HEADER directly against the adapter
     * position, which matches only because the header sits at position 0.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    /**
     * Kept from the last header inflation so headerViewSwitch can change its padding; null until
     * the header row has been created.
     */
    private View headerView;
    /**
     * Game whose related lists fill the content row; while it is null the content row is left
     * unbound.
     */
    private GameItem mGameItem;

    /**
     * Taken from the first parent passed to onCreateViewHolder and then used by binding and every
     * click handler; null before that.
     */
    private Context mContext;

    /**
     * Only stores the game; a content row that is already bound shows the new lists only once it
     * is bound again.
     */
    public void setmGameItem(GameItem gameItem) {
        this.mGameItem = gameItem;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The context is captured once, on the first view creation, and reused for all later rows.
        if (mContext == null) {
            mContext = parent.getContext();
        }
        View rootView = null;
        // The content row is inflated against the parent without attaching, so it gets layout
        // params that fit the RecyclerView.
        if (viewType == TYPE_ITEM) {
            rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fragment_related, parent, false);
        }
        if (viewType == TYPE_HEADER) {
            // The header is inflated with no parent and remembered in headerView so its padding
            // can be switched later.
            rootView = View.inflate(parent.getContext(), R.layout.view_header_detail_placeholder, null);
            headerView = rootView;
        }
        // Both row types pass through ViewUtils.relayoutViewHierarchy before the holder looks up
        // their children.
        ViewUtils.relayoutViewHierarchy(rootView);
        // viewType decides which child lookups the holder performs.
        ViewHolder viewHolder = new ViewHolder(rootView, viewType);

        return viewHolder;
    }

    /**
     * Precondition: the header row must already exist, since headerView is set only in
     * onCreateViewHolder. true sets a top padding of the scaled mMinHeader, and false the scaled
     * mMinHeader minus 64. For example, an mMinHeader of 200 gives unscaled paddings of 200 and
     * 136.
     */
    public void headerViewSwitch(boolean isFixp) {
        if (isFixp) {
            headerView.setPadding(0, ViewUtils.getScaleNum(DetailActivity.mMinHeader), 0, 0);
        } else {
            headerView.setPadding(0, ViewUtils.getScaleNum(DetailActivity.mMinHeader - 64), 0, 0);
        }
    }

    /**
     * Returns true as soon as any title in the whole list, not only the three shown, measures
     * wider than length pixels with the given TextView's paint. Null titles measure as empty. With
     * a length of 246 and titles of 180, 250 and 90 pixels, the loop stops at the second title and
     * returns true. An empty list returns false.
     */
    private boolean hasWideTitle(List<GameItem> listGames, int length, TextView textTitle) {
        boolean twoLines = false;
        for (int i = 0; i < listGames.size(); i++) {
            String itemTitle = listGames.get(i).getTitle();
            float length1 = textTitle.getPaint().measureText(itemTitle == null ? "" : itemTitle);
            if (length1 > length) {
                twoLines = true;
                break;
            }
        }
        return twoLines;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Position 0 is the header, whose placeholder needs no binding.
        if (position != TYPE_HEADER) {
            // Without a game nothing in the content row is set, including its listeners.
            if (mGameItem != null) {
                // Section headings come from string resources and are set again on every bind.
                holder.typeTitleText.setText(mContext.getResources().getString(R.string.firm_other_game));
                holder.typeTitleTextHandle.setText(mContext.getResources().getString(R.string.hot_handle_game));

                // Both more links share moreClick, which tells them apart by the operate_more tag
                // set further down.
                holder.moreHandleView.setOnClickListener(moreClick);
                holder.moreView.setOnClickListener(moreClick);

                String title = "";
                String desc = "";
                long size = 0;
                List<GameItem> listGames = mGameItem.getFirmgame();
                // Firm section: a missing or empty list hides the whole section and gives the row
                // the full screen width and a fixed scaled height of 936.
                if (listGames == null || listGames.size() == 0) {
                    holder.developerInclude.setVisibility(View.GONE);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mContext.getResources().getDisplayMetrics().widthPixels, ViewUtils.getScaleNum(936));
                    holder.itemview.setLayoutParams(params);
                } else {
                    //改变UI样式
                    boolean twoLines = hasWideTitle(listGames, (int) (164 * ViewUtils.SCALE), holder.typeOneTitle1);

                    // Inside this branch the list holds at least one game, so the first slot is
                    // always filled.
                    if (listGames.size() != 0) {
                        // This local shadows the mGameItem field inside this block. The field
                        // comes back into scope for the handle section below.
                        GameItem mGameItem = listGames.get(0);
                        if (mGameItem.getTitle() == null)
                            title = "";
                        else
                            title = mGameItem.getTitle();
                        holder.typeOneTitle1.setText(title);

                        if (twoLines) {
                            holder.typeOneTitle1.setLines(2);
                        } else {
                            holder.typeOneTitle1.setLines(1);
                        }

                        // The size is shown as a readable file size through Android's Formatter.
                        size = mGameItem.getSize();
                        desc = Formatter.formatFileSize(mContext, size);
                        holder.typeOneDes1.setText(desc);
                        ImageLoaderUtil.displayImage(holder.typeOneImg1, mGameItem.getIconpath());
                        // The icon and the surrounding slot both open the detail screen. The tag
                        // carries the GameItem that detailClick and downloadClick read back.
                        holder.typeOneImg1.setOnClickListener(detailClick);
                        holder.typeOneImg1.setTag(mGameItem);
                        holder.typeOneClick1.setOnClickListener(detailClick);
                        holder.typeOneClick1.setTag(mGameItem);
                        holder.typeOneBtn1.setOnClickListener(downloadClick);
                        holder.typeOneBtn1.setTag(mGameItem);

                        // The more link carries the first firm game and marker 1, so moreClick
                        // uses that game's tid and mid with the firm title. moreClick ignores the
                        // tap while no game tag is set.
                        holder.moreView.setTag(mGameItem);
                        holder.moreView.setTag(R.id.operate_more, 1);

                        // Sets the slot's button label, background and progress to match the
                        // game's current download or install state.
                        refreshStatus(holder.typeOneDownRL1, holder.typeOneBtn1, holder.typeOneProgress1, holder.typeOneSpeed1, mGameItem);
                    }

                    // Slots 2 and 3 are made visible or gone on every bind, because a reused
                    // holder may still show the slots of an earlier list. Slot 1 is never hidden
                    // here.
                    if (listGames.size() >= 2 && listGames.get(1) != null) {
                        holder.typeOneClick2.setVisibility(View.VISIBLE);
                        GameItem mGameItem2 = listGames.get(1);
                        if (mGameItem2.getTitle() == null)
                            title = "";
                        else
                            title = mGameItem2.getTitle();
                        holder.typeOneTitle2.setText(title);

                        if (twoLines) {
                            holder.typeOneTitle2.setLines(2);
                        } else {
                            holder.typeOneTitle2.setLines(1);
                        }

                        size = mGameItem2.getSize();
                        desc = Formatter.formatFileSize(mContext, size);
                        holder.typeOneDes2.setText(desc);
                        ImageLoaderUtil.displayImage(holder.typeOneImg2, mGameItem2.getIconpath());
                        holder.typeOneImg2.setOnClickListener(detailClick);
                        holder.typeOneImg2.setTag(mGameItem2);
                        holder.typeOneClick2.setOnClickListener(detailClick);
                        holder.typeOneClick2.setTag(mGameItem2);
                        holder.typeOneBtn2.setOnClickListener(downloadClick);
                        holder.typeOneBtn2.setTag(mGameItem2);
                        refreshStatus(holder.typeOneDownRL2, holder.typeOneBtn2, holder.typeOneProgress2, holder.typeOneSpeed2, mGameItem2);

                    } else {
                        holder.typeOneClick2.setVisibility(View.GONE);
                    }
                    // Same handling for the third game. A list of four or more games still shows
                    // only three.
                    if (listGames.size() >= 3 && listGames.get(2) != null) {
                        holder.typeOneClick3.setVisibility(View.VISIBLE);
                        GameItem mGameItem3 = listGames.get(2);
                        if (mGameItem3.getTitle() == null) {
                            title = "";
                        }
                        else
                            title = mGameItem3.getTitle();
                        holder.typeOneTitle3.setText(title);

                        if (twoLines) {
                            holder.typeOneTitle3.setLines(2);
                        } else {
                            holder.typeOneTitle3.setLines(1);
                        }

                        size = mGameItem3.getSize();
                        desc = Formatter.formatFileSize(mContext, size);
                        holder.typeOneDes3.setText(desc);
                        ImageLoaderUtil.displayImage(holder.typeOneImg3, mGameItem3.getIconpath());
                        holder.typeOneImg3.setOnClickListener(detailClick);
                        holder.typeOneImg3.setTag(mGameItem3);
                        holder.typeOneClick3.setOnClickListener(detailClick);
                        holder.typeOneClick3.setTag(mGameItem3);
                        holder.typeOneBtn3.setOnClickListener(downloadClick);
                        holder.typeOneBtn3.setTag(mGameItem3);
                        refreshStatus(holder.typeOneDownRL3, holder.typeOneBtn3, holder.typeOneProgress3, holder.typeOneSpeed3, mGameItem3);
                    } else {
                        holder.typeOneClick3.setVisibility(View.GONE);
                    }
                }

                // Handle section: filled like the firm section, but setLines is not called, and
                // nothing is hidden when the list is missing or empty.
                List<GameItem> listGamesHandle = mGameItem.getHandlegame();
                if (listGamesHandle != null && listGamesHandle.size() != 0) {
                    // The local shadows the field again, this time holding the first handle game.
                    GameItem mGameItem = listGamesHandle.get(0);
                    if (mGameItem.getTitle() == null)
                        title = "";
                    else
                        title = mGameItem.getTitle();
                    holder.typeOneTitle1Handle.setText(title);
                    size = mGameItem.getSize();
                    desc = Formatter.formatFileSize(mContext, size);
                    holder.typeOneDes1Handle.setText(desc);
                    ImageLoaderUtil.displayImage(holder.typeOneImg1Handle, mGameItem.getIconpath());
                    holder.typeOneImg1Handle.setOnClickListener(detailClick);
                    holder.typeOneImg1Handle.setTag(mGameItem);
                    holder.typeOneClick1Handle.setOnClickListener(detailClick);
                    holder.typeOneClick1Handle.setTag(mGameItem);
                    holder.typeOneBtn1Handle.setOnClickListener(downloadClick);
                    holder.typeOneBtn1Handle.setTag(mGameItem);

                    // Marker 2 makes moreClick open the list screen with the handle-game title.
                    holder.moreHandleView.setTag(mGameItem);
                    holder.moreHandleView.setTag(R.id.operate_more, 2);

                    refreshStatus(holder.typeOneDownRL1Handle, holder.typeOneBtn1Handle, holder.typeOneProgress1Handle, holder.typeOneSpeed1Handle, mGameItem);

                    // Slots 2 and 3 of the handle section follow the same show-or-hide rule as the
                    // firm section.
                    if (listGamesHandle.size() >= 2 && listGamesHandle.get(1) != null) {
                        holder.typeOneClick2Handle.setVisibility(View.VISIBLE);
                        GameItem mGameItem2 = listGamesHandle.get(1);
                        if (mGameItem2.getTitle() == null)
                            title = "";
                        else
                            title = mGameItem2.getTitle();
                        holder.typeOneTitle2Handle.setText(title);
                        size = mGameItem2.getSize();
                        desc = Formatter.formatFileSize(mContext, size);
                        holder.typeOneDes2Handle.setText(desc);
                        ImageLoaderUtil.displayImage(holder.typeOneImg2Handle, mGameItem2.getIconpath());
                        holder.typeOneImg2Handle.setOnClickListener(detailClick);
                        holder.typeOneImg2Handle.setTag(mGameItem2);
                        holder.typeOneClick2Handle.setOnClickListener(detailClick);
                        holder.typeOneClick2Handle.setTag(mGameItem2);
                        holder.typeOneBtn2Handle.setOnClickListener(downloadClick);
                        holder.typeOneBtn2Handle.setTag(mGameItem2);
                        refreshStatus(holder.typeOneDownRL2Handle, holder.typeOneBtn2Handle, holder.typeOneProgress2Handle, holder.typeOneSpeed2Handle, mGameItem2);

                    } else {
                        holder.typeOneClick2Handle.setVisibility(View.GONE);
                    }
                    if (listGamesHandle.size() >= 3 && listGamesHandle.get(2) != null) {
                        holder.typeOneClick3Handle.setVisibility(View.VISIBLE);
                        GameItem mGameItem3 = listGamesHandle.get(2);
                        if (mGameItem3.getTitle() == null) {
                            title = "";
                        }
                        else
                            title = mGameItem3.getTitle();
                        holder.typeOneTitle3Handle.setText(title);
                        size = mGameItem3.getSize();
                        desc = Formatter.formatFileSize(mContext, size);
                        holder.typeOneDes3Handle.setText(desc);
                        ImageLoaderUtil.displayImage(holder.typeOneImg3Handle, mGameItem3.getIconpath());
                        holder.typeOneImg3Handle.setOnClickListener(detailClick);
                        holder.typeOneImg3Handle.setTag(mGameItem3);
                        holder.typeOneClick3Handle.setOnClickListener(detailClick);
                        holder.typeOneClick3Handle.setTag(mGameItem3);
                        holder.typeOneBtn3Handle.setOnClickListener(downloadClick);
                        holder.typeOneBtn3Handle.setTag(mGameItem3);
                        refreshStatus(holder.typeOneDownRL3Handle, holder.typeOneBtn3Handle, holder.typeOneProgress3Handle, holder.typeOneSpeed3Handle, mGameItem3);
                    } else {
                        holder.typeOneClick3Handle.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Opens the list screen for a section using the tid and mid of the game tagged on the more
     * link. Marker 1 selects the firm title and any other value selects the handle title. Binding
     * always sets the operate_more tag together with the game tag, so the Integer cast has a value
     * whenever a game is present.
     */
    private View.OnClickListener moreClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GameItem gameItem1 = (GameItem) v.getTag();
            if (gameItem1 != null) {
                String title;
                int type = (Integer) v.getTag(R.id.operate_more);
                if (type == 1) {
                    title = mContext.getResources().getString(R.string.firm_other_game);
                } else {
                    title = mContext.getResources().getString(R.string.hot_handle_game);
                }
                Intent intent = new Intent(mContext, DetailMoreGameActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("tid", gameItem1.getTid());
                bundle.putInt("mid", gameItem1.getMid());
                bundle.putString("title", title);
                intent.putExtras(bundle);
                mContext.startActivity(intent);
            }
        }
    };

    /**
     * Order matters: the view is first reset to the default look with the progress bar hidden,
     * because holders are reused and each branch below changes only what differs. An installed
     * game shows open and returns, unless the store's local copy has a known version lower than
     * the item's. In that case it counts as an update and goes on to the download status. Example:
     * local versioncode 10 with item 12 sets isUpdate; local 12 with item 12, or no local record
     * (-1), shows open.
     */
    private void refreshStatus(RelativeLayout root, Button display, ProgressBar progressBar, TextView speed, GameItem item) {

        // The download manager supplies both the status and the bean, which holds the stored
        // progress and the previous speed text.
        DownloadStatus status = downloadManager.getStatus(item);
        ManagerBean bean = downloadManager.getDownloadBean(item);

        progressBar.setVisibility(View.GONE);
        speed.setTextColor(mContext.getResources().getColor(R.color.kyx_ffffff));
        root.setBackgroundResource(R.drawable.download_def_bg);

        boolean isUpdate = false;
        if (MobileUtils.isInstalled(mContext, item.getPackagename())) {
            int version;
            GameItem game = ApplicationStore.getInstance().getLocalGame(item.getPackagename());
            if (game != null) {
                version = game.getVersioncode();
            } else {
                version = -1;
            }
            if (version != -1 && version < item.getVersioncode()) {
                isUpdate = true;
            } else {
                root.setBackgroundResource(R.drawable.pause_def_bg);
                speed.setTextColor(mContext.getResources().getColor(R.color.kyx_333333));
                speed.setText(R.string.open_btn);
                return;
            }
        }

        // Stopped and failed downloads show their saved progress with a continue or redownload
        // label. itemClick resumes both through the environment check.
        if (status == DownloadStatus.STOPED) {
            root.setBackgroundResource(R.drawable.pause_def_bg);
            speed.setTextColor(mContext.getResources().getColor(R.color.kyx_333333));
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(bean.getProgress());
            speed.setText(mContext.getResources().getString(R.string.continue_btn));
        } else if (status == DownloadStatus.ERROR) {
            root.setBackgroundResource(R.drawable.pause_def_bg);
            speed.setTextColor(mContext.getResources().getColor(R.color.kyx_333333));
            progressBar.setProgress(bean.getProgress());
            progressBar.setVisibility(View.VISIBLE);
            speed.setText(mContext.getResources().getString(R.string.redownload_btn));
        } else if (status == DownloadStatus.STARTED || status == DownloadStatus.STARTING) {
            root.setBackgroundResource(R.drawable.pause_def_bg);
            speed.setTextColor(mContext.getResources().getColor(R.color.kyx_333333));
            progressBar.setProgress(bean.getProgress());
            progressBar.setVisibility(View.VISIBLE);
            String previousSpeedText = bean.getPreviousSpeedText();
            if (!TextUtils.isEmpty(previousSpeedText)) {
                speed.setText(bean.getPreviousSpeedText());
            } else {
                speed.setText(mContext.getResources().getString(R.string.replay_downloading));
            }
        } else if (status == DownloadStatus.WAIT) {
            speed.setText(mContext.getResources().getString(R.string.wait_btn));
            progressBar.setProgress(bean.getProgress());
        } else if (status == DownloadStatus.DOWNLOADED) {
            ManagerBean beanHistory = downloadManager.getHistoryBean(item);
            if (mInstallManager.isRunning(beanHistory)) {
                speed.setTextColor(mContext.getResources().getColor(R.color.kyx_333333));
                progressBar.setProgress(beanHistory.getProgress());
                progressBar.setVisibility(View.VISIBLE);
                // The installing label is set only when the history bean reports it has been
                // verified.
                if (beanHistory.isVerify()) {
                    speed.setText(R.string.installing_btn);
                }
            } else if (mInstallManager.isWait(beanHistory)) {
                speed.setTextColor(mContext.getResources().getColor(R.color.kyx_333333));
                progressBar.setProgress(beanHistory.getProgress());
                progressBar.setVisibility(View.VISIBLE);
                speed.setText(R.string.installing_btn);
            } else {
                speed.setText(R.string.install_btn);
            }
        } else {
            // No active download: isUpdate, set above for an installed older version, chooses
            // update over download.
            if (isUpdate) {
                speed.setText(mContext.getResources().getString(R.string.update_btn));
            } else {
                speed.setText(mContext.getResources().getString(R.string.download_btn));
            }
        }
    }

    /**
     * Managers shared by refreshStatus for display and by itemClick for actions; both are obtained
     * when the adapter is constructed.
     */
    private DownloadManagerImpl downloadManager = DownloadManagerImpl.getInstance(mContext);
    private InstallManagerImpl mInstallManager = InstallManagerImpl.getInstance(mContext);

    /**
     * Carries out the action that the label from refreshStatus offers, using the same checks in
     * the same order, so the two methods must change together. An installed game with no newer
     * version is launched through the application context, and any failure is only printed.
     * Otherwise the download status decides, and only with no such status does an update or a
     * fresh download begin.
     */
    private void itemClick(GameItem gameItem) {
        boolean isUpdate = false;
        if (MobileUtils.isInstalled(mContext, gameItem.getPackagename())) {
            int version;
            GameItem game = ApplicationStore.getInstance().getLocalGame(gameItem.getPackagename());
            if (game != null) {
                version = game.getVersioncode();
            } else {
                version = -1;
            }
            if (version != -1 && version < gameItem.getVersioncode()) {
                isUpdate = true;
            } else {
                try {
                    MobileUtils.startApp(KyxMobileApplication.mContext, gameItem.getPackagename());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
        }

        // Status is checked before isUpdate, so an update that is already downloading is paused or
        // resumed rather than started again.
        DownloadStatus action = downloadManager.getStatus(gameItem);
        final ManagerBean bean = downloadManager.getDownloadBean(gameItem);

        // Stopped and failed downloads resume with the bean's own item, after the network and file
        // check.
        if (action == DownloadStatus.STOPED) {
            EnvCheckUtils.networkAndFileEnv(mContext, (GameItem) (bean.getItem()));
        } else if (action == DownloadStatus.ERROR) {
            EnvCheckUtils.networkAndFileEnv(mContext, (GameItem) (bean.getItem()));
        } else if (action == DownloadStatus.STARTED || action == DownloadStatus.STARTING) {
            // Running, starting and waiting downloads are stopped, matching the progress labels
            // shown for them.
            downloadManager.stop(bean.getItem());
        } else if (action == DownloadStatus.WAIT) {
            downloadManager.stop(bean.getItem());
        } else if (action == DownloadStatus.DOWNLOADED) {
            ManagerBean beanHistory = downloadManager.getHistoryBean(gameItem);
            // A downloaded game with no history bean does nothing on tap.
            if (beanHistory != null) {
                // A running or queued install is stopped; any other downloaded state starts a new
                // install.
                if (mInstallManager.isRunning(beanHistory)) {
                    mInstallManager.stop(beanHistory);
                } else if (mInstallManager.isWait(beanHistory)) {
                    mInstallManager.stop(beanHistory);
                } else {
                    // A fresh bean is built from the copy returned by KyxUtils.returnGameItem.
                    // Installing is started from the callback given to apkCombine rather than
                    // directly.
                    GameItem newGameItem = KyxUtils.returnGameItem((GameItem) beanHistory.getItem());
                    final ManagerBean managerBean = new ManagerBean(-2, DownloadStatus.DOWNLOADED, newGameItem);
                    GameApkConbineManage.getInstance(mContext).apkCombine(mContext, (GameItem) (managerBean.getItem()), new GameApkConbineManage.APKConbineCallBack() {
                        @Override
                        public void onCallBack() {
                            InstallManagerImpl.getInstance(mContext).install(managerBean);
                        }
                    }, false);
                }
            }
        } else if (isUpdate) {
            // The filtered update data decides whether an update starts; a null result means the
            // tap does nothing.
            GameItem mGameItem = GameUpdateManageImpl.getInstance(mContext).readGameUpdataDataFilter(mContext, gameItem);
            if (mGameItem != null) {
                UpdateService.update(mGameItem, mContext);
            }
        } else {
            // A first download goes through a check that also covers storage space.
            EnvCheckUtils.networkAndSpaceAndFileEnv(mContext, gameItem);
        }
    }

    /**
     * Opens the detail screen for the tagged game, passing a null appid as 0 and a null title as
     * an empty string. The tag must hold the GameItem set during binding.
     */
    private View.OnClickListener detailClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GameItem gameItem = (GameItem) v.getTag();
            Intent intent = new Intent(mContext, DetailActivity.class);
            Bundle bundle = new Bundle();
            long appid;
            String title;
            if (gameItem.getAppid() == null) {
                appid = 0;
            } else {
                appid = gameItem.getAppid();
            }
            if (gameItem.getTitle() == null) {
                title = "";
            } else {
                title = gameItem.getTitle();
            }
            bundle.putLong("appid", appid);
            bundle.putString("title", title);
            intent.putExtras(bundle);
            mContext.startActivity(intent);
            // Prints the unconverted appid to standard output.
            System.out.println(gameItem.getAppid());
        }
    };

    /**
     * Shared by every slot's button; the bound GameItem is read from the view tag.
     */
    private View.OnClickListener downloadClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GameItem gameItem = (GameItem) v.getTag();
            itemClick(gameItem);
        }
    };

    /**
     * Always two rows: the header placeholder and the single content row that holds both sections.
     */
    @Override
    public int getItemCount() {
        return 1 + 1;
    }

    @Override
    public int getItemViewType(int position) {
        boolean isHeader = isPositionHeader(position);
        if (isHeader) {
            return TYPE_HEADER;
        } else {
            return TYPE_ITEM;
        }
    }

    /**
     * Only position 0 is the header.
     */
    private boolean isPositionHeader(int position) {
        if (position == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Static holder with the firm-section slot fields. Its constructor only hands the view to the
     * superclass, ignores viewType and assigns no field.
     */
    public static class ItemHolder extends RecyclerView.ViewHolder {

        public TextView typeTitleText, typeOneSpeed1, typeOneTitle1, typeOneDes1, typeOneSpeed2, typeOneTitle2, typeOneDes2,
                typeOneSpeed3, typeOneTitle3, typeOneDes3;
        public ImageView typeOneImg1, typeOneImg2, typeOneImg3;
        public RelativeLayout typeOneClick1, typeOneClick2, typeOneClick3, typeOneDownRL1, typeOneDownRL2,
                typeOneDownRL3;
        public ProgressBar typeOneProgress1, typeOneProgress2, typeOneProgress3;
        public Button typeOneBtn1, typeOneBtn2, typeOneBtn3;

        public ItemHolder(View itemView, int viewType) {
            super(itemView);
        }
    }

    /**
     * Non-static, so each holder keeps a reference to its adapter. Header holders look up nothing
     * and leave every field null; content holders resolve both sections.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Root of the content layout, resized by onBindViewHolder when the firm list is empty.
         */
        private View itemview;
        public TextView typeTitleText, typeOneSpeed1, typeOneTitle1, typeOneDes1, typeOneSpeed2, typeOneTitle2, typeOneDes2,
                typeOneSpeed3, typeOneTitle3, typeOneDes3;
        /**
         * Section containers and their more links. Only developerInclude is hidden, when the firm
         * list is empty.
         */
        public View developerInclude, moreView, moreHandleView;
        public ImageView typeOneImg1, typeOneImg2, typeOneImg3;
        public RelativeLayout typeOneClick1, typeOneClick2, typeOneClick3, typeOneDownRL1, typeOneDownRL2,
                typeOneDownRL3;
        public ProgressBar typeOneProgress1, typeOneProgress2, typeOneProgress3;
        public Button typeOneBtn1, typeOneBtn2, typeOneBtn3;


        /**
         * Handle-section counterparts of the fields above, resolved inside handle_include.
         */
        public TextView typeTitleTextHandle, typeOneSpeed1Handle, typeOneTitle1Handle, typeOneDes1Handle, typeOneSpeed2Handle, typeOneTitle2Handle, typeOneDes2Handle,
                typeOneSpeed3Handle, typeOneTitle3Handle, typeOneDes3Handle;
        public ImageView typeOneImg1Handle, typeOneImg2Handle, typeOneImg3Handle;
        public RelativeLayout typeOneClick1Handle, typeOneClick2Handle, typeOneClick3Handle, typeOneDownRL1Handle, typeOneDownRL2Handle,
                typeOneDownRL3Handle;
        public ProgressBar typeOneProgress1Handle, typeOneProgress2Handle, typeOneProgress3Handle;
        public Button typeOneBtn1Handle, typeOneBtn2Handle, typeOneBtn3Handle;

        public ViewHolder(View itemView, int viewType) {
            super(itemView);
            // Cases 0 and 1 match TYPE_HEADER and TYPE_ITEM.
            switch (viewType) {
                case 0:
                    break;
                case 1:
                    itemview = itemView.findViewById(R.id.itemview);
                    developerInclude = itemView.findViewById(R.id.developer_include);

                    // Both included sections reuse the same child ids, so each lookup first finds
                    // the include and then searches only inside it. A plain itemView lookup could
                    // resolve both sections to the same view.
                    moreView = itemView.findViewById(R.id.developer_include).findViewById(R.id.title_more);
                    typeTitleText = (TextView) itemView.findViewById(R.id.developer_include).findViewById(R.id.typeTitleText);
                    typeOneSpeed1 = (TextView) itemView.findViewById(R.id.developer_include).findViewById(R.id.typeOneSpeed1);
                    typeOneTitle1 = (TextView) itemView.findViewById(R.id.developer_include).findViewById(R.id.typeOnetitle_1);
                    typeOneDes1 = (TextView) itemView.findViewById(R.id.developer_include).findViewById(R.id.typeOneDes_1);
                    typeOneImg1 = (ImageView) itemView.findViewById(R.id.developer_include).findViewById(R.id.typeOneImg_1);
                    typeOneClick1 = (RelativeLayout) itemView.findViewById(R.id.developer_include).findViewById(R.id.typeOneClick_1);
                    typeOneProgress1 = (ProgressBar) itemView.findViewById(R.id.developer_include).findViewById(R.id.typeOneProgress1);
                    typeOneBtn1 = (Button) itemView.findViewById(R.id.developer_include).findViewById(R.id.typeOneBtn1);
                    typeOneDownRL1 = (RelativeLayout) itemView.findViewById(R.id.developer_include).findViewById(R.id.typeOneDownRL_1);

                    typeOneSpeed2 = (TextView) itemView.findViewById(R.id.developer_include).findViewById(R.id.typeOneSpeed2);
                    typeOneTitle2 = (TextView) itemView.findViewById(R.id.developer_include).findViewById(R.id.typeOnetitle_2);
                    typeOneDes2 = (TextView) itemView.findViewById(R.id.developer_include).findViewById(R.id.typeOneDes_2);
                    typeOneImg2 = (ImageView) itemView.findViewById(R.id.developer_include).findViewById(R.id.typeOneImg_2);
                    typeOneClick2 = (RelativeLayout) itemView.findViewById(R.id.developer_include).findViewById(R.id.typeOneClick_2);
                    typeOneProgress2 = (ProgressBar) itemView.findViewById(R.id.developer_include).findViewById(R.id.typeOneProgress2);
                    typeOneBtn2 = (Button) itemView.findViewById(R.id.developer_include).findViewById(R.id.typeOneBtn2);
                    typeOneDownRL2 = (RelativeLayout) itemView.findViewById(R.id.developer_include).findViewById(R.id.typeOneDownRL_2);

                    typeOneSpeed3 = (TextView) itemView.findViewById(R.id.developer_include).findViewById(R.id.typeOneSpeed3);
                    typeOneTitle3 = (TextView) itemView.findViewById(R.id.developer_include).findViewById(R.id.typeOnetitle_3);
                    typeOneDes3 = (TextView) itemView.findViewById(R.id.developer_include).findViewById(R.id.typeOneDes_3);
                    typeOneImg3 = (ImageView) itemView.findViewById(R.id.developer_include).findViewById(R.id.typeOneImg_3);
                    typeOneClick3 = (RelativeLayout) itemView.findViewById(R.id.developer_include).findViewById(R.id.typeOneClick_3);
                    typeOneProgress3 = (ProgressBar) itemView.findViewById(R.id.developer_include).findViewById(R.id.typeOneProgress3);
                    typeOneBtn3 = (Button) itemView.findViewById(R.id.developer_include).findViewById(R.id.typeOneBtn3);
                    typeOneDownRL3 = (RelativeLayout) itemView.findViewById(R.id.developer_include).findViewById(R.id.typeOneDownRL_3);


                    // Same ids, resolved under handle_include for the second section.
                    moreHandleView = itemView.findViewById(R.id.handle_include).findViewById(R.id.title_more);
                    typeTitleTextHandle = (TextView) itemView.findViewById(R.id.handle_include).findViewById(R.id.typeTitleText);
                    typeOneSpeed1Handle = (TextView) itemView.findViewById(R.id.handle_include).findViewById(R.id.typeOneSpeed1);
                    typeOneTitle1Handle = (TextView) itemView.findViewById(R.id.handle_include).findViewById(R.id.typeOnetitle_1);
                    typeOneDes1Handle = (TextView) itemView.findViewById(R.id.handle_include).findViewById(R.id.typeOneDes_1);
                    typeOneImg1Handle = (ImageView) itemView.findViewById(R.id.handle_include).findViewById(R.id.typeOneImg_1);
                    typeOneClick1Handle = (RelativeLayout) itemView.findViewById(R.id.handle_include).findViewById(R.id.typeOneClick_1);
                    typeOneProgress1Handle = (ProgressBar) itemView.findViewById(R.id.handle_include).findViewById(R.id.typeOneProgress1);
                    typeOneBtn1Handle = (Button) itemView.findViewById(R.id.handle_include).findViewById(R.id.typeOneBtn1);
                    typeOneDownRL1Handle = (RelativeLayout) itemView.findViewById(R.id.handle_include).findViewById(R.id.typeOneDownRL_1);

                    typeOneSpeed2Handle = (TextView) itemView.findViewById(R.id.handle_include).findViewById(R.id.typeOneSpeed2);
                    typeOneTitle2Handle = (TextView) itemView.findViewById(R.id.handle_include).findViewById(R.id.typeOnetitle_2);
                    typeOneDes2Handle = (TextView) itemView.findViewById(R.id.handle_include).findViewById(R.id.typeOneDes_2);
                    typeOneImg2Handle = (ImageView) itemView.findViewById(R.id.handle_include).findViewById(R.id.typeOneImg_2);
                    typeOneClick2Handle = (RelativeLayout) itemView.findViewById(R.id.handle_include).findViewById(R.id.typeOneClick_2);
                    typeOneProgress2Handle = (ProgressBar) itemView.findViewById(R.id.handle_include).findViewById(R.id.typeOneProgress2);
                    typeOneBtn2Handle = (Button) itemView.findViewById(R.id.handle_include).findViewById(R.id.typeOneBtn2);
                    typeOneDownRL2Handle = (RelativeLayout) itemView.findViewById(R.id.handle_include).findViewById(R.id.typeOneDownRL_2);

                    typeOneSpeed3Handle = (TextView) itemView.findViewById(R.id.handle_include).findViewById(R.id.typeOneSpeed3);
                    typeOneTitle3Handle = (TextView) itemView.findViewById(R.id.handle_include).findViewById(R.id.typeOnetitle_3);
                    typeOneDes3Handle = (TextView) itemView.findViewById(R.id.handle_include).findViewById(R.id.typeOneDes_3);
                    typeOneImg3Handle = (ImageView) itemView.findViewById(R.id.handle_include).findViewById(R.id.typeOneImg_3);
                    typeOneClick3Handle = (RelativeLayout) itemView.findViewById(R.id.handle_include).findViewById(R.id.typeOneClick_3);
                    typeOneProgress3Handle = (ProgressBar) itemView.findViewById(R.id.handle_include).findViewById(R.id.typeOneProgress3);
                    typeOneBtn3Handle = (Button) itemView.findViewById(R.id.handle_include).findViewById(R.id.typeOneBtn3);
                    typeOneDownRL3Handle = (RelativeLayout) itemView.findViewById(R.id.handle_include).findViewById(R.id.typeOneDownRL_3);
                    break;
                default:
                    break;
            }
        }
    }
}
