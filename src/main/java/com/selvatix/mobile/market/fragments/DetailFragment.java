/*
 * Shows a single game's details in a RecyclerView whose scrolling follows a shared
 * ScrollController, and rebinds adapter row 1 whenever a download or install event arrives. The
 * fragment is retained across configuration changes, so its adapter and game item survive while
 * the view is rebuilt each time in onCreateView. onCreateView runs initView, then initData, which
 * fetches the manager singletons and attaches the adapter; onStart and onStop add and remove the
 * listeners, so events reach this screen only while it is started. refreshGameItem can be called
 * before or after the view exists.
 */
package com.selvatix.mobile.market.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.selvatix.core.install.InstallTools;
import com.selvatix.core.manager.DownloadManagerImpl;
import com.selvatix.core.manager.InstallManagerImpl;
import com.selvatix.core.manager.ManagerBean;
import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.core.manager.listener.DownloadListenerAdapter;
import com.selvatix.core.manager.listener.InstallListenerAdapter;
import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.adapters.DetailAdapter;
import com.selvatix.mobile.market.interfaces.ScrollController;
import com.selvatix.mobile.market.interfaces.Scrollable;
import com.selvatix.mobile.market.utils.DownloadTools;
import com.selvatix.mobile.market.utils.ViewUtils;
import com.selvatix.mobile.market.widget.ObservableRecyclerView;

public class DetailFragment extends KyxBaseFragment {
    private Context mContext;

    private LinearLayoutManager manager;
    private ObservableRecyclerView mRecyclerView;
    private DetailAdapter detailAdapter;

    protected View view_header_placeholder;

    private DownloadManagerImpl dm;
    private InstallManagerImpl im;
    private View mView;
    private GameItem mGameItem;

    public DetailFragment(int mPosition, ScrollController mController) {
        super(mPosition, mController);
    }

    public DetailFragment() {
    }

    /**
     * Only row 1 is rebound. Before initData has created the adapter, the item is kept and handed
     * to the adapter when it is created.
     */
    public void refreshGameItem(GameItem mGameItem) {
        this.mGameItem = mGameItem;
        if (detailAdapter != null) {
            detailAdapter.setmGameItem(mGameItem);
            detailAdapter.notifyItemChanged(1);
        }
    }

    @Override
    public void refresh(boolean refresh) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its adapter and mGameItem, across activity recreation;
        // onCreateView still runs again and builds a new view around them.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContext = getActivity();
        mView = inflater.inflate(R.layout.fragment_detail, null);
        initView();
        initData();
        ViewUtils.relayoutViewHierarchy(mView);
        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Relies on onCreateView having run initData first, since dm and im are only set there.
        registerListener();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterListener();
    }

    private void unregisterListener() {
        dm.unregisterWrapListener(downloadListenerAdapter);
        im.unregisterListener(installListenerAdapter);
    }

    private void registerListener() {
        dm.registerWrapListener(downloadListenerAdapter);
        im.registerListener(installListenerAdapter);
    }

    private InstallListenerAdapter installListenerAdapter = new InstallListenerAdapter() {

        @Override
        public void onSuccess(ManagerBean data, Boolean isUpdate) {
            super.onSuccess(data, isUpdate);
            // Every install and download event rebinds only row 1, the row that holds the game
            // item.
            detailAdapter.notifyItemChanged(1);
        }

        @Override
        public void onError(Integer code, Throwable err, ManagerBean data) {
            super.onError(code, err, data);
            detailAdapter.notifyItemChanged(1);

            // Unlike the list screen, the message is built from the callback's code argument and
            // stays up longer.
            String errorStr = InstallTools.getDetailErrorString(getActivity(), code);
            Toast.makeText(getActivity(), errorStr, Toast.LENGTH_LONG).show();

        }

        @Override
        public void onProgress(Long progress, Long totalSize, Long currentItemSize, Long
                currentItemLoadedLength, ManagerBean data) {
            super.onProgress(progress, totalSize, currentItemSize, currentItemLoadedLength, data);

            detailAdapter.notifyItemChanged(1);
        }

        @Override
        public void onPrepare(Boolean isSlient, ManagerBean data) {
            super.onPrepare(isSlient, data);
            detailAdapter.notifyItemChanged(1);
        }
    };

    public void adapterHeaderViewSwitch(boolean isMore) {
        if (detailAdapter != null) {
            detailAdapter.headerViewSwitch(isMore);
        }
    }

    private DownloadListenerAdapter downloadListenerAdapter = new DownloadListenerAdapter() {

        @Override
        public void onDataChanged() {
            super.onDataChanged();

        }

        @Override
        public void onProgress(ManagerBean item, long score, long len, String speed, String percent) {
            super.onProgress(item, score, len, speed, percent);
            detailAdapter.notifyItemChanged(1);
        }

        @Override
        public void onChangeStatus(int status, ManagerBean data) {
            super.onChangeStatus(status, data);
            detailAdapter.notifyItemChanged(1);
        }

        @Override
        public void onError(long downloadVersion, int errorCode, int status, ManagerBean data) {
            super.onError(downloadVersion, errorCode, status, data);
            detailAdapter.notifyItemChanged(1);

            int msgResId = DownloadTools.getErrorStringId(errorCode);
            // The resource id is passed straight to the toast, which looks up the text itself.
            Toast.makeText(mContext, msgResId, Toast.LENGTH_SHORT).show();
        }
    };

    private void initData() {
        dm = DownloadManagerImpl.getInstance(mContext);
        im = InstallManagerImpl.getInstance(mContext);
        // After a retained-instance rebuild the existing adapter is put on the new RecyclerView,
        // so its data is kept; a game item set earlier through refreshGameItem is handed over only
        // when the adapter is first created.
        if (detailAdapter == null) {
            detailAdapter = new DetailAdapter();
            if (mGameItem != null) {
                detailAdapter.setmGameItem(mGameItem);
            }
        }
        mRecyclerView.setAdapter(detailAdapter);
    }

    private void initView() {
        mRecyclerView = (ObservableRecyclerView) mView.findViewById(R.id.kyx_detail_recyclerview);
        // Passes this fragment as the scroll callback, which ties the list's scrolling to the
        // fragment's scroll handling.
        mRecyclerView.setScrollCallBack(this);
        manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setHasFixedSize(true);
    }

    @Override
    public void scroll() {

        // Moves the list to match the header offset reported by the controller; a hidden or not
        // yet created list is left alone.
        if (mRecyclerView != null && mRecyclerView.getVisibility() == View.VISIBLE) {

            float transY = mController.getHeaderTransY();
            mRecyclerView.scrollVerticallyTo(transY);

        }
    }

    @Override
    public Scrollable getScrollView() {
        return mRecyclerView;
    }
}
