/*
 * Shows each searched keyword as one inflated row, reading straight from the list given to
 * setDatas on every getCount and getView.
 */
package com.selvatix.mobile.market.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索历史列表：每行一个搜索过的关键词。
 */
public class SearchHistoryAdapter extends BaseAdapter {

    private Context mContext;
    private List<String> datas = new ArrayList<String>();

    public SearchHistoryAdapter(Context context) {
        mContext = context;
    }

    public void setDatas(List<String> datas) {
        // Keeps the caller's list, not a copy, so its later changes show after
        // notifyDataSetChanged; it must not be null, because getCount calls size on it.
        this.datas = datas;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public String getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position, so ids shift when keywords are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_search_history, parent, false);
            // Relayout runs only when a row is first inflated; recycled rows already carry it.
            ViewUtils.relayoutViewHierarchy(convertView);
        }
        TextView title = (TextView) convertView.findViewById(R.id.searchHistoryTitle);
        title.setText(datas.get(position));
        return convertView;
    }
}
