/*
 * Backs the download-folder list. setDatas appends to a list the adapter owns, clearDatas empties
 * it, and getView draws each SdcardBean as a two-line label with a checkbox drawable. To replace
 * rows, callers clear, then set, then call notifyDataSetChanged themselves.
 */
package com.selvatix.mobile.market.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.beans.SdcardBean;
import com.selvatix.mobile.market.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 安装目录选择列表：每行位置名、路径(无则"无")和是否选中。
 * 行号即id，SdcardDialog据此(id+1)区分默认/本机/外置sdcard/OTG。
 */
public class SdcardAdapter extends BaseAdapter {

    private Context mContext;
    private List<SdcardBean> datas = new ArrayList<SdcardBean>();

    public SdcardAdapter(Context context) {
        mContext = context;
    }

    public void clearDatas() {
        datas.clear();
    }

    public void setDatas(List<SdcardBean> list) {
        // Appends rather than replaces, so two calls without clearDatas show every row twice;
        // elements are copied into the adapter's own list.
        datas.addAll(list);
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public SdcardBean getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_sdcard_dialog_new, parent, false);
            // Relayout runs only when a row is first inflated; recycled views already carry it.
            ViewUtils.relayoutViewHierarchy(convertView);
        }
        SdcardBean bean = datas.get(position);
        TextView name = (TextView) convertView.findViewById(R.id.kyx__location_name);
        // A null path shows the install_none string as the second line.
        String value = bean.getValue() != null ? bean.getValue() : mContext.getString(R.string.install_none);
        name.setText(bean.getTitle() + "\n" + value);
        // Only the right-hand drawable is set; the zeros clear the left, top and bottom drawables.
        name.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                bean.isSelect() ? R.drawable.checkbox_ckeck : R.drawable.checkbox_unckeck, 0);
        return convertView;
    }
}
