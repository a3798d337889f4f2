/*
 * Lists four install locations (default, device storage, extra SD card and OTG) and reports the
 * chosen path through a DialogListener. The list is rebuilt on construction and on every show, and
 * the row matching the saved download_install_path preference is marked. A tap resolves the path
 * again at that moment. For the SD card and OTG rows, a missing or unusable path shows a toast and
 * skips the callback. Cancel calls leftButtonService with null.
 */
package com.selvatix.mobile.market.widget.dialog;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvatix.core.utils.MobileUtils;
import com.selvatix.core.utils.OtgUtil;
import com.selvatix.core.utils.StorageHelper;
import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.adapters.SdcardAdapter;
import com.selvatix.mobile.market.beans.SdcardBean;
import com.selvatix.mobile.market.interfaces.DialogListener;
import com.selvatix.mobile.market.utils.KyxUtils;
import com.selvatix.mobile.market.utils.setting.SettingSharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择安装目录Dialog
 */
public class SdcardDialog extends OperateDialog {

	private Context mContext;

	private List<SdcardBean> datas;
	private SdcardAdapter adapter;
	private ListView listView;
	private DialogListener dialogListner;
	private View view;
	private TextView cancelTextView;
	
	/**
	 * These are also the SdcardBean ids, and a tapped row's id plus one must equal one of them.
	 */
	public static final int DEFAULT_LOCATION = 1;
	public static final int DEVICE_LOCATION = 2;
	public static final int EXTRA_SDCARD_LOCATION = 3;
	public static final int OTG_LOCATION = 4;

	public SdcardDialog(Context context) {
		this(context, null);
	}

	private Context getMyContext() {
		return mContext;
	}

	/**
	 * @param dialogListener
	 *            按钮侦听器
	 */
	public SdcardDialog(Context context, DialogListener dialogListener) {
		// initView must run before initDatas, because initDatas attaches its adapter to the
		// listView created there.
		super(context);
		mContext = context;
		dialogListner = dialogListener;
		initView();
		initDatas();
		setContentView(view);
	}

	@Override
	public void show() {
		// Rebuilding here refreshes the SD card and OTG paths and the selection mark each time the
		// dialog appears.
		initDatas();
		super.show();
	}

	/**
	 * Rows are added in id order 1 to 4, the order the click handler relies on. The extra SD card
	 * value is null when no volume qualifies.
	 */
	private void initDatas() {
		datas = new ArrayList<SdcardBean>();
		datas.add(new SdcardBean(1, KyxUtils.getString(mContext,
				R.string.install_save_defualt_location), MobileUtils
				.getExternalMemoryPath(mContext)));
		datas.add(new SdcardBean(2, KyxUtils.getString(mContext,
				R.string.install_save_device_location), MobileUtils
				.getExternalMemoryPath(mContext)));

		String extra_sdcard = getExtraSdcard();

		datas.add(new SdcardBean(3, KyxUtils.getString(mContext,
				R.string.install_save_sdcard_location), extra_sdcard));
		datas.add(new SdcardBean(4, KyxUtils.getString(mContext,
				R.string.install_save_otg_location), OtgUtil.getOtgPath()));

		setSelect();
		
		adapter = new SdcardAdapter(mContext);
		adapter.clearDatas();
		adapter.setDatas(datas);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	/**
	 * 获取外置sdcard路径
	 */
	private String getExtraSdcard() {
		String extra_sdcard = null;
		String deviceCardPath = MobileUtils.getExternalMemoryPath(mContext);
		String applicationDataPath = MobileUtils.getApplicationDataPath(mContext);
		List<StorageHelper.StorageVolume> allStorages = StorageHelper.getAllStorages(false, mContext);
		StorageHelper.createFlagFile(deviceCardPath);
		StorageHelper.createFlagFile(applicationDataPath);
		if(allStorages != null) {		
			for (StorageHelper.StorageVolume sv : allStorages) {			
				String absolutePath = sv.file.getAbsolutePath();
				if(!deviceCardPath.equals(absolutePath) && !StorageHelper.checkFlagFile(absolutePath) && !applicationDataPath.equals(absolutePath)) {
					extra_sdcard = absolutePath;
				}
			}
		}
		return extra_sdcard;
	}
	/**
	 * 获取用户之前选择安装路径
	 */
	private void setSelect() {
		// With no saved value this falls back to the external memory path. The default row is
		// never marked, so in that case only the device row, which shares the path, is selected.
		String local_path = SettingSharedPreferences.getInstance().getString(
				"download_install_path",
				MobileUtils.getExternalMemoryPath(mContext));
		for (SdcardBean bean : datas) {
			if (bean.getId() != DEFAULT_LOCATION && local_path.equals(bean.getValue())) {
				bean.setSelect(true);
			}
		}
	}

	private void initView() {
		initCleanCacheView();
	}

	private void initCleanCacheView() {
		// dialog view
		view = View.inflate(mContext, R.layout.layout_sdcard_dialog, null);
		cancelTextView = (TextView) view.findViewById(R.id.kyx_cancel);
		listView = (ListView)view.findViewById(R.id.listview_card);
		listView.setOnItemClickListener(onItemClickListener);
		cancelTextView.setOnClickListener(onClickListener);
	}
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// For example, id 2 becomes 3, which is EXTRA_SDCARD_LOCATION. An id outside 0 to 3
			// reaches default and reports a null path.
			int myId = (int) id;
			myId += 1;
			String path = null;
			String url = "";
			switch (myId) {
			case DEFAULT_LOCATION:{
				path = MobileUtils.getExternalMemoryPath(mContext)+ url;
			}
				break;
			case DEVICE_LOCATION: {
					path = MobileUtils.getExternalMemoryPath(mContext) + url;
				}
				break;
			case EXTRA_SDCARD_LOCATION: {
					String extra_sdcard = getMyContext().getResources().getString(
							R.string.install_check_in_scard);
					path = getExtraSdcard();
					if (path == null) {
						Toast.makeText(
								getMyContext(),
								extra_sdcard,
								Toast.LENGTH_SHORT).show();
						return;
					}
				}
				break;
			case OTG_LOCATION:
				path = OtgUtil.getOtgPath();
				if (path == null) {
					Toast.makeText(mContext, mContext.getResources().getString(R.string.check_otg),
							Toast.LENGTH_SHORT).show();
					return;
				} else {
					// Marker strings in place of a path mean the OTG device is unusable or more
					// than one is attached, and each one ends the click with a toast.
					if (path.equals("this_usb_otg_useless")) {
						Toast.makeText(mContext, mContext.getResources().getString(R.string.otg_useless),
								Toast.LENGTH_SHORT).show();
						return;
					}
					if ("not_only_one".equals(path)) {
						Toast.makeText(mContext, mContext.getResources().getString(R.string.check_otg_many),
								Toast.LENGTH_SHORT).show();
						return;
					}
				}
				break;

			default:
				break;
			}
			SdcardDialog.this.dialogListner.rightButtonService(path);
		}

	};
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
            case R.id.kyx_cancel:
            	SdcardDialog.this.dialogListner.leftButtonService(null);
                break;
            default:
                break;
            }
        }

    };
}
