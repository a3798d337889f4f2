/*
 * Supplies a RecyclerView with a placeholder header row at position 0, followed by one row per
 * category, so list index = adapter position − 1. Each row shows the category's title and a remote
 * image, a bundled drawable or a default icon. Tapping a row takes the category from the row's tag
 * and opens one of two second-level screens chosen by its type, passing the category as a
 * serializable extra. It then logs a realtime click event.
 */
package com.selvatix.mobile.market.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvatix.core.analytics.v1.domain.AnalyticsPolicy;
import com.selvatix.core.analytics.v1.statistics.AnalyticsType;
import com.selvatix.core.analytics.v1.statistics.EventId;
import com.selvatix.core.analytics.v1.statistics.StatisticsUtils;
import com.selvatix.core.analytics.v1.statistics.bean.CategoryLogBean;
import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.activities.CategorySecondActivity;
import com.selvatix.mobile.market.activities.CategorySecondAndThreeActivity;
import com.selvatix.mobile.market.beans.Category;
import com.selvatix.mobile.market.utils.ImageLoaderUtil;
import com.selvatix.mobile.market.utils.ViewUtils;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private Context mContext;
    private List<Category> datas;

    /**
     * Header holders leave every field null; only item holders look up their views and register
     * the click handler.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView icon;
        public TextView title;
        public RelativeLayout categoryItem;

        public ViewHolder(View v, int viewType) {
            super(v);
            switch (viewType) {
                case TYPE_ITEM:
                    icon = (ImageView) itemView.findViewById(R.id.category_icon);
                    title = (TextView) itemView.findViewById(R.id.category_title);
                    categoryItem = (RelativeLayout) itemView.findViewById(R.id.categoryItem);
                    categoryItem.setOnClickListener(this);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            // The tag is set in onBindViewHolder, so a row that was never bound gives a null tag
            // and the click is ignored.
            Object object = v.getTag();
            if (object != null) {
                Category category = (Category) object;
                Intent intent;
                // Type 1 opens the two-and-three-level screen; any other type opens
                // CategorySecondActivity.
                if (category.getType() == 1) {
                    intent = new Intent(mContext, CategorySecondAndThreeActivity.class);
                } else {
                    intent = new Intent(mContext, CategorySecondActivity.class);
                }
                Bundle bundle = new Bundle();
                bundle.putSerializable("category", category);
                intent.putExtras(bundle);
                mContext.startActivity(intent);

                //统计：
                try{
                    // Logging errors are swallowed so they cannot affect a navigation that has
                    // already started.
                    CategoryLogBean categoryLogBean = new CategoryLogBean(AnalyticsType.ROOT_CATEGORY_MODULE);
                    categoryLogBean.setCategoryId(category.getTid());
                    categoryLogBean.setCategoryName(category.getTitle());
                    categoryLogBean.setEventid(EventId.EVENT_CATEGORY_ITEM_CLICK);
                    StatisticsUtils.sendLog(mContext, categoryLogBean, AnalyticsPolicy.REALTIME);
                }catch(Throwable e){}
            }
        }
    }


    public CategoryAdapter(Context context, List<Category> datas) {
        this.datas = datas;
        mContext = context;
    }

    /**
     * Only swaps the reference and does not notify the RecyclerView itself.
     */
    public void setDatas(List<Category> datas) {
        this.datas = datas;
    }

    @Override
    public CategoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // getItemViewType only returns these two types, so one of the two inflations always runs.
        if (viewType == TYPE_ITEM) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category,
                    parent, false);
        }
        if (viewType == TYPE_HEADER) {
            view = View.inflate(parent.getContext(), R.layout.view_header_placeholder, null);
        }
        ViewUtils.relayoutViewHierarchy(view);
        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(CategoryAdapter.ViewHolder holder, int position) {
        // Position 0 is the header and has nothing to bind. For example, position 3 binds
        // datas.get(2).
        if (position != 0) {
            Category category = datas.get(position - 1);
            holder.title.setText(category.getTitle());
            holder.categoryItem.setTag(category);

            // Image order: a non-empty url first, then a nonzero drawable resource id, and
            // otherwise the default icon.
            if (TextUtils.isEmpty(category.getImg())) {
                if (category.getDrawable() != 0) {
                    holder.icon.setImageResource(category.getDrawable());
                } else {
                    holder.icon.setImageResource(R.drawable.icon_def_130);
                }
            } else {
                ImageLoaderUtil.displayImage(holder.icon, category.getImg());
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list still yields one row, the header.
        return datas !=null ? datas.size()+1:1;
    }

    @Override
    public int getItemViewType(int position) {
        return isPositionHeader(position) ? TYPE_HEADER:TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        // Only the first position is the header; every later position is a category row.
        return position == 0;
    }

}
