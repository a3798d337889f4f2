/*
 * Lists installed games in a RecyclerView, one row per GameItem, showing its title, version with
 * formatted size, first-install time and the package's launcher icon with rounded corners read
 * from PackageManager. onBindViewHolder stores the item and its position as tags on the uninstall
 * button and registers the adapter itself as that button's click listener. onClick reads those
 * tags back and hands them to the registered OnRecyclerViewItemClickListener. The list is shared
 * by reference with the caller through the constructor and setDatas, and clearDatas empties that
 * same list.
 */
package com.selvatix.mobile.market.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvatix.core.manager.domain.GameItem;
import com.selvatix.core.utils.DateUtil;
import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.interfaces.OnRecyclerViewItemClickListener;
import com.selvatix.mobile.market.utils.KyxBitmapUtils;
import com.selvatix.mobile.market.utils.ViewUtils;

import java.util.Date;
import java.util.List;

public class UninstallAdapter extends
		RecyclerView.Adapter<UninstallAdapter.ViewHolder> implements
		View.OnClickListener {

	/**
	 * 头部VIEW
	 */
	private final static int TYPE_HEADER = 0;
	/**
	 * 内容VIEW
	 */
	private final static int TYPE_ITEM = 1;

	/**
	 * Receives uninstall-button clicks; while it is null, onClick does nothing.
	 */
	private OnRecyclerViewItemClickListener onRecyclerViewItemClickListener;
	private Context mContext;
	/**
	 * Held by reference, not copied; getItemCount and onBindViewHolder read it directly, so a
	 * caller changing it must notify the adapter afterwards.
	 */
	private List<GameItem> datas;

	public UninstallAdapter(List<GameItem> datas, Context context) {
		this.mContext = context;
		this.datas = datas;
	}

	/**
	 * Empties the list in place rather than replacing it, so the caller's own reference to the
	 * list becomes empty too.
	 */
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
	public UninstallAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		View view = View.inflate(parent.getContext(),
				R.layout.item_uninstall, null);
		ViewUtils.relayoutViewHierarchy(view);
		ViewHolder vh = null;
		vh = new ViewHolder(view, viewType);
		return vh;
	}

	@SuppressLint("NewApi")
	@Override
	public void onBindViewHolder(UninstallAdapter.ViewHolder holder,
			int position) {
		if (this.datas != null && this.datas.size() != 0) {
			GameItem gameItem = this.datas.get(position);
			holder.uninstallBtn.setTag(gameItem);
			// The position is stored as a String under R.id.position, and onClick parses it back
			// with Integer.parseInt, so both places must keep this form.
			holder.uninstallBtn.setTag(R.id.position, position + "");
			holder.uninstallBtn.setOnClickListener(this);

			String appName = gameItem.getTitle();
			// 8 is the corner radius before scaling by ViewUtils.SCALE inside getNativeDrawable; a
			// null result means the package's icon could not be loaded.
			Drawable dr = getNativeDrawable(gameItem.getPackagename(), 8);
			String version = gameItem.getVersion();
			Long size = gameItem.getSize();
			long lastTime = gameItem.getFirstInstallTime();
			String thissize = Formatter.formatFileSize(mContext, size);
			holder.title.setText(appName);
			holder.desc.setText(version + "   " + thissize);
			// getDataText yields the unknown text when the install time is 0, and that text fills
			// the update_time format string.
			holder.time.setText(getString(mContext, R.string.update_time,
					getDataText(lastTime)));
			if(dr!=null){
				// setBackground exists from API 16 on; older devices fall back to
				// setBackgroundDrawable.
				if (Build.VERSION.SDK_INT >= 16) {
					holder.icon.setBackground(dr);
				} else {
					holder.icon.setBackgroundDrawable(dr);
				}
			}else{
				holder.icon.setBackgroundResource(R.drawable.icon_def_130);
			}
		}
	}

	/**
	 * A null argument selects the plain string; otherwise indexString fills the resource's format
	 * placeholder.
	 */
	private String getString(Context context, int sid, String indexString) {
		if (indexString == null) {
			return context.getResources().getString(sid);
		} else {
			return context.getResources().getString(sid, indexString);
		}
	}

	/**
	 * A time of 0 means no install time is known, so the R.string.unknow text is returned; any
	 * other value is treated as epoch milliseconds and formatted by DateUtil.
	 */
	private String getDataText(long time) {
		String result = getString(mContext, R.string.unknow, null);
		if (time != 0) {
			result = DateUtil.formatDate(new Date(time));
		}
		return result;
	}

	@Override
	public int getItemCount() {
		return datas != null ? datas.size() : 0;
	}

	@Override
	public int getItemViewType(int position) {
		return isPositionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
	}

	private boolean isPositionHeader(int position) {
		return position == 0;
	}

	@Override
	public void onClick(View view) {
		// The casts rely on the tags set in onBindViewHolder: the GameItem as the default tag and
		// the position as a String.
		if (this.onRecyclerViewItemClickListener != null) {
			this.onRecyclerViewItemClickListener.onItemClick(view,
					(GameItem) view.getTag(), Integer.parseInt((String) view.getTag(R.id.position)));
		}
	}

	public class ViewHolder extends RecyclerView.ViewHolder {

		public ImageView icon;
		public TextView title;
		public TextView desc;
		public TextView time;
		public ImageView uninstallBtn;

		public ViewHolder(View v, int viewType) {
			super(v);
			icon = (ImageView) itemView
					.findViewById(R.id.kyx_uninstall_icon);
			title = (TextView) itemView
					.findViewById(R.id.kyx_uninstall_title);
			desc = (TextView) itemView
					.findViewById(R.id.kyx_uninstall_desc);
			time = (TextView) itemView
					.findViewById(R.id.kyx_uninstall_time);
			uninstallBtn = (ImageView) itemView
					.findViewById(R.id.kyx_uninstall_btn);
		}

	}
	
	/**
	 * 获取本地应用程序的logo
	 * 
	 * @param packName
	 *            应用程序包
	 * @param cornner
	 *            圆角大小, -1 表示不做圆角处理
	 * @return Drawable 成功返回Drawable,失败返回null
	 */
	private Drawable getNativeDrawable(String packName, int cornner) {
		Drawable ico = null;
		try {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(packName, 0);
			ApplicationInfo ai = pi.applicationInfo;
			Drawable app = ai.loadIcon(pm);
			// A cornner of -1 returns the raw icon; otherwise the radius is scaled and truncated,
			// e.g. 8 with a SCALE of 1.5 gives a 12-pixel radius.
			if (-1 != cornner) {
				int cor = (int) (cornner * ViewUtils.SCALE);
				Bitmap source = KyxBitmapUtils.drawableToBitMap(app);
				Bitmap rounded = KyxBitmapUtils.toRoundCorner(source, cor);
				ico = new BitmapDrawable(null, rounded);
			} else {
				ico = app;
			}
		} catch (Exception e) {
			ico = null;
		}
		return ico;
	}


}
