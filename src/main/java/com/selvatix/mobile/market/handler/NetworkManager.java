/*
 * Reacts to connectivity changes by pausing, resuming or confirming downloads through a broadcast
 * receiver. registerReceiver resets isFirst and registers the receiver, and the first broadcast
 * after that is ignored. On later broadcasts, mobile data stops all downloads and may show a
 * confirmation overlay, Wi-Fi may restart them and removes the overlay, and no network stops them
 * after a delay. The overlay view and the window manager live in fields shared by showWifiDialog,
 * hideWindow and the click listener.
 */
package com.selvatix.mobile.market.handler;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.selvatix.core.manager.DownloadManagerImpl;
import com.selvatix.mobile.market.KyxMobileApplication;
import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.utils.KyxUtils;
import com.selvatix.mobile.market.utils.setting.SettingSharedPreferences;

import java.lang.reflect.Field;
import java.util.List;

public class NetworkManager {


    private boolean isFirst = true;

    private WindowManager windowManager;
    private View view;
    private NetworkManager instance;

    /**
     * Takes the class name of the foreground activity, reads a field named mContext declared on
     * its superclass or, failing that, on the class itself, and keeps that context's window
     * manager; any lookup failure is thrown to the caller.
     */
    public void topActivityAndWindowManager() throws Exception {
        ActivityManager manager = (ActivityManager) KyxMobileApplication.mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
        String actName = null;
        if (runningTaskInfos != null) {
            actName = runningTaskInfos.get(0).topActivity.getClassName();
        }
        Class<?> clazz = null;
        clazz = Class.forName(actName);
        Field field = null;
        Context mContext = null;
        try {
            Class<?> superClazz = clazz.getSuperclass();
            field = superClazz.getDeclaredField("mContext");
        } catch (Exception e) {
            field = clazz.getDeclaredField("mContext");
        }
        field.setAccessible(true);
        // The field is read with a null target, so it has to be static.
        mContext = (Context) field.get(null);
        windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

    }

    /**
     * A single receiver object per manager, so unregisterReceiver removes the same instance that
     * registerReceiver added.
     */
    private NetworkReceiver networkReceiver = new NetworkReceiver();

    public class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Skips exactly one broadcast after each registration; every later one is handled.
            if (isFirst) {
                isFirst = false;
                return;
            }
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // Replaces any window manager set by topActivityAndWindowManager with the one from the
            // broadcast context.
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (networkInfo != null && networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                //非wifi
                boolean download_wifi = SettingSharedPreferences.getInstance().getBoolean("download_wifi");
                // The count is read before stopAll, so it reflects downloads running at the moment
                // of the switch; the overlay appears only if some were running and the
                // download_wifi setting is off.
                int count = DownloadManagerImpl.getInstance(KyxMobileApplication.mContext).getRunningCount();
                DownloadManagerImpl.getInstance(context).stopAll();
                if (!download_wifi && count != 0) {
                    showWifiDialog();
                }
            } else if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                //wifi
                boolean auto_download = SettingSharedPreferences.getInstance().getBoolean("auto_download");
                if (auto_download) {
                    KyxUtils.startDownloadAllTask(DownloadManagerImpl.getInstance(KyxMobileApplication.mContext));
                }
                // Removes the overlay if one is showing, since Wi-Fi makes the question moot.
                hideWindow();
            } else if (networkInfo == null || !networkInfo.isAvailable()) {
                // Any non-null networkInfo matches one of the first two branches, so this branch
                // runs only with no active network; it waits 3 seconds on a background thread,
                // then stops all downloads even if the sleep is interrupted.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        DownloadManagerImpl.getInstance(KyxMobileApplication.mContext).stopAll();
                    }
                }).start();
            }


        }


        /**
         * Builds a full-screen translucent application window asking whether to keep downloading
         * without Wi-Fi; both buttons share one listener.
         */
        private void showWifiDialog() {
            WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();
            mParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            mParams.format = PixelFormat.TRANSLUCENT;
            mParams.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
            mParams.width = WindowManager.LayoutParams.FILL_PARENT;
            mParams.height = WindowManager.LayoutParams.FILL_PARENT;
            mParams.gravity = Gravity.CENTER;

            view = View.inflate(KyxMobileApplication.mContext,
                    R.layout.item_wifi_window, null);
            Button leftBtn = (Button) view.findViewById(R.id.kyx_dialog_leftbtn);
            Button rightBtn = (Button) view
                    .findViewById(R.id.kyx_dialog_rightbtn);
            TextView titleTx = (TextView) view.findViewById(R.id.kyx_dialog_title);
            TextView descTx = (TextView) view.findViewById(R.id.kyx_dialog_desc);
            titleTx.setText("网络提示");
            descTx.setText("当前不是wifi环境，是否继续下载？");
            leftBtn.setOnClickListener(clickListener);
            rightBtn.setOnClickListener(clickListener);
            // The view is kept in a field so hideWindow can remove it later.
            windowManager.addView(view, mParams);
        }

        private void hideWindow() {
            try {
                // Removing a view that was never added or is already gone throws, and that is
                // swallowed, so hideWindow may be called at any time.
                windowManager.removeView(view);
            } catch (Throwable e) {

            }
        }

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    // Only the right button resumes all download tasks; every click closes the
                    // overlay.
                    case R.id.kyx_dialog_rightbtn:
                        KyxUtils.startDownloadAllTask(DownloadManagerImpl.getInstance(KyxMobileApplication.mContext));
                        break;
                    default:
                        break;
                }
                hideWindow();
            }
        };
    }

    public void registerReceiver(Context context) {
        // Resetting here makes each registration skip its first broadcast, not only the first
        // registration.
        isFirst = true;
        IntentFilter mFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        context.registerReceiver(networkReceiver, mFilter);
    }

    public void unregisterReceiver(Context context) {
        context.unregisterReceiver(networkReceiver);
    }


}
