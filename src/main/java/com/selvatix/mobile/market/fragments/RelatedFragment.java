/*
 * Shows a list whose row 1 displays one game, and keeps that row current while the game downloads
 * or installs. The fragment is retained across configuration changes, so mGameItem and
 * relatedAdapter survive and initView reuses the adapter. The game can arrive through
 * refreshGameItem before or after the view exists. initData fetches the download and install
 * managers during onCreateView, which runs before onStart registers the listeners; onStop removes
 * them again. Every install callback and most download callbacks just redraw row 1.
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
import com.selvatix.mobile.market.adapters.RelatedAdapter;
import com.selvatix.mobile.market.interfaces.ScrollController;
import com.selvatix.mobile.market.interfaces.Scrollable;
import com.selvatix.mobile.market.utils.DownloadTools;
import com.selvatix.mobile.market.utils.ViewUtils;
import com.selvatix.mobile.market.widget.ObservableRecyclerView;

public class RelatedFragment extends KyxBaseFragment {

    /**
     * Declared here for subclasses; this class never reads or writes it.
     */
    protected View view_header_placeholder;

    private Context mContext;
    /** Fragment界面 */
    private View mView;

    private ObservableRecyclerView mRecyclerView;

    private RelatedAdapter relatedAdapter;

    private LinearLayoutManager manager;

    private GameItem mGameItem;

    /**
     * Position 1 is the row that shows this game. Before the view is created the adapter is null,
     * so the item is kept and handed to the adapter when it is created.
     */
    public void refreshGameItem(GameItem mGameItem){
        this.mGameItem = mGameItem;
        if(relatedAdapter != null){
            relatedAdapter.setmGameItem(mGameItem);
            relatedAdapter.notifyItemChanged(1);
        }
    }

    /**
     * Passes the page position and the scroll controller to the base class; scroll() later reads
     * the header offset from that controller.
     */
    public RelatedFragment(int mPosition, ScrollController mController){
        super(mPosition, mController);
    }
    public RelatedFragment() {
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the instance means that fields such as mGameItem and relatedAdapter persist when
        // the activity is recreated.
        setRetainInstance(true);
    }
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_related, null);
        mContext = getActivity();
        initView();
        initData();
        ViewUtils.relayoutViewHierarchy(mView);
        return mView;
    }

    private void initData() {
        // These must be set before onStart, because registerListener and unregisterListener call
        // them without checking for null.
        dm = DownloadManagerImpl.getInstance(mContext);
        im = InstallManagerImpl.getInstance(mContext);
    }

    @Override
    public void onStart() {
        // Listeners are active only between onStart and onStop, so row 1 is not redrawn while the
        // fragment is stopped.
        super.onStart();
        registerListener();

    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterListener();
    }

    /**
     * 注销监听
     */
    private void unregisterListener() {
        dm.unregisterWrapListener(downloadListenerAdapter);
        im.unregisterListener(installListenerAdapter);

    }

    /**
     * 注册监听
     */
    private void registerListener() {
        dm.registerWrapListener(downloadListenerAdapter);
        im.registerListener(installListenerAdapter);
    }

    private void initView() {
        mRecyclerView = (ObservableRecyclerView) mView.findViewById(R.id.kyx_related_recyclerview);
        mRecyclerView.setScrollCallBack(this);
        manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setHasFixedSize(true);
        // On a recreated view the retained adapter is reused, so its game item is already set; a
        // new adapter gets any item that refreshGameItem stored earlier.
        if(relatedAdapter == null){
            relatedAdapter = new RelatedAdapter();
            if(mGameItem != null){
                relatedAdapter.setmGameItem(mGameItem);
            }
        }
        mRecyclerView.setAdapter(relatedAdapter);
    }
    /**
     * Does nothing until the adapter exists, because the call is not stored for later.
     */
    public void adapterHeaderViewSwitch(boolean isMore){
        if(relatedAdapter != null){
            relatedAdapter.headerViewSwitch(isMore);
        }
    }
    private InstallManagerImpl im;
    private DownloadManagerImpl dm;

    /**
     * Every callback redraws row 1, whichever item the event belongs to.
     */
    private InstallListenerAdapter installListenerAdapter = new InstallListenerAdapter() {

        @Override
        public void onSuccess(ManagerBean bean, Boolean silent) {
            super.onSuccess(bean, silent);
            relatedAdapter.notifyItemChanged(1);
        }

        @Override
        public void onError(Integer code, Throwable ex, ManagerBean bean) {
            super.onError(code, ex, bean);
            relatedAdapter.notifyItemChanged(1);
            String errorStr = InstallTools.getDetailErrorString(getActivity(), code);
            // Shows the detailed text that InstallTools gives for the install error code.
            Toast.makeText(getActivity(), errorStr, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onProgress(Long progress, Long totalSize, Long currentItemSize, Long currentItemLoadedLength,
                               ManagerBean bean) {
            super.onProgress(progress, totalSize, currentItemSize, currentItemLoadedLength, bean);
            relatedAdapter.notifyItemChanged(1);
        }

        @Override
        public void onPrepare(Boolean silent, ManagerBean bean) {
            super.onPrepare(silent, bean);
            relatedAdapter.notifyItemChanged(1);
        }
    };
    private DownloadListenerAdapter downloadListenerAdapter = new DownloadListenerAdapter() {

        // Unlike the other download callbacks, this one does not redraw row 1.
        @Override
        public void onDataChanged() {
            super.onDataChanged();
        }


        @Override
        public void onProgress(ManagerBean bean, long progress, long len, String speed, String percent) {
            super.onProgress(bean, progress, len, speed, percent);
            relatedAdapter.notifyItemChanged(1);
        }

        @Override
        public void onChangeStatus(int status, ManagerBean bean) {
            super.onChangeStatus(status, bean);
            relatedAdapter.notifyItemChanged(1);
        }

        @Override
        public void onError(long downloadVersion, int errorCode, int status, ManagerBean bean) {
            super.onError(downloadVersion, errorCode, status, bean);
            relatedAdapter.notifyItemChanged(1);
            int msgResId = DownloadTools.getErrorStringId(errorCode);
            // DownloadTools turns the download error code into a string resource id, which Toast
            // can take directly.
            Toast.makeText(mContext, msgResId, Toast.LENGTH_SHORT).show();
        }
    };
    @Override
    public void refresh(boolean refresh) {
    }

    @Override
    public void scroll() {
        // Moves the list to match the shared header's current translation, but only when the list
        // is shown.
        if (mRecyclerView != null && mRecyclerView.getVisibility() == View.VISIBLE){
            float transY = mController.getHeaderTransY();
            mRecyclerView.scrollVerticallyTo(transY);
        }
    }

    @Override
    public Scrollable getScrollView() {
        return mRecyclerView;
    }

}
