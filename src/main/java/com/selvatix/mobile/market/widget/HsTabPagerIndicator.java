/*
 * Scrollable tab strip bound to a ViewPager. populateTabStrip builds one row per title (an
 * optional spacer, icon and spacer, then the text) inside mTabViewLayout. setViewPager installs an
 * inner listener that keeps the highlighted tab, the scroll position and the underline in step
 * with paging, and tapping a tab moves the pager. Page scroll events write currentPosition and
 * currentPositionOffset, and onDraw reads them to slide the underline between tabs, while
 * refreshView shrinks tabs, fades text and shortens the underline in proportion to a distance
 * measured against the view height.
 */
package com.selvatix.mobile.market.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvatix.core.utils.MobileUtils;
import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.utils.ViewUtils;

public class HsTabPagerIndicator extends HorizontalScrollView {
    /**
     * Offset subtracted from the scroll target when scrolling to a tab.
     */
    private int mTitleOffset;
    /**
     * View pager.
     */
    private ViewPager mViewPager;
    /**
     * Tab titles.
     */
    private String[] tabNames;
    /**
     * Number of visible tabs.
     * If 0, the visible count follows the number of tabs (at most 4).
     */
    private int visibleSize;
    /**
     * Unselected and selected icons by tab index; both arrays hold four entries, so with icons
     * shown populateTabStrip must get at most four titles.
     */
    private int[] iconsDef = {R.drawable.icon_index_def, R.drawable.icon_category_def, R.drawable.icon_rank_def, R.drawable.icon_manage_def};
    private int[] iconsSelect = {R.drawable.icon_index_select, R.drawable.icon_category_select, R.drawable.icon_rank_select, R.drawable.icon_manage_select};
    /**
     * ViewPager listener.
     */
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    /**
     * Bottom line color.
     */
    private int indicatorColor = 0xFFF35702;
    /**
     * Paint.
     */
    private Paint rectPaint;
    /**
     * Tabs layout.
     */
    private TabTextViewLayout mTabViewLayout;
    /**
     * Current position.
     */
    private int currentPosition = 0;
    /**
     * Offset.
     */
    private float currentPositionOffset = 0f;

    /**
     * View width.
     */
    private int mWidth = 0;
    /**
     * Left and right margin. The default is 24 * scale
     */
    private int viewMargin = (int) (24 * ViewUtils.SCALE);
    /**
     * Bottom line height. The default is 7 * scale
     */
    private int indicatorHeight = (int) (7 * ViewUtils.SCALE);
    /**
     * Tab text size. The default is 32 * scale
     */
    private int tabTextSize = (int) (32 * ViewUtils.SCALE);
    /**
     * tab line. the default is 0
     */
    private int tabLineWidth = 0;
    /**
     * Icon margin
     */
    private int iconMarginLeft = (int) (20 * ViewUtils.SCALE);
    /**
     * text margin
     */
    private int textMarginLeft = (int) (10 * ViewUtils.SCALE);
    /**
     * icon width
     */
    private int iconWidth = (int) (50 * ViewUtils.SCALE);
    /**
     * icon height
     */
    private int iconHeight = (int) (46 * ViewUtils.SCALE);
    /**
     * 0 means no custom color: default text falls back to a resource color, or to white when icons
     * are hidden, and selected text falls back to white. Set both before populateTabStrip, which
     * reads them while building.
     */
    private int textColor = 0;
    private int textColorSelect = 0;
    /**
     * If true icon is visible
     */
    private boolean iconVisable = true;
    private Context mContext;

    public HsTabPagerIndicator(Context context) {
        this(context, null);
        this.mContext = context;
    }

    public HsTabPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setHorizontalScrollBarEnabled(false);

        setFillViewport(true);

        //add view and layoutParams.
        mTabViewLayout = new TabTextViewLayout(context);
        addView(mTabViewLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Strip width: screen width minus viewMargin on both sides; tabs split this evenly.
        mWidth = MobileUtils.getWidthPixel(getContext()) - viewMargin * 2;
        rectPaint = new Paint();
        rectPaint.setAntiAlias(true);
        rectPaint.setStyle(Paint.Style.FILL);
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setTextColorSelect(int color) {
        textColorSelect = color;
    }

    public void setIconVisable(boolean iconVisable) {
        this.iconVisable = iconVisable;
    }

    public void populateTabStrip(String[] s) {
        mTabViewLayout.removeAllViews();
        tabNames = s;
        for (int i = 0; i < s.length; i++) {
            LinearLayout linearLayout = new LinearLayout(getContext());
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Each row gets an equal share of mWidth, divided by visibleSize when it is set and
            // otherwise by the title count capped at 4. With mWidth 1000, five titles give 250 px
            // rows and two titles give 500 px rows.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mWidth / (visibleSize > 0 ? visibleSize : (tabNames.length > 3 ? 4 : tabNames.length)),
                    ViewGroup.LayoutParams.MATCH_PARENT);
            linearLayout.setGravity(Gravity.CENTER_VERTICAL);
            linearLayout.setLayoutParams(layoutParams);
            //LAYOUT MARGIN
            if (iconVisable) {
                View view1 = new View(getContext());
                view1.setTag(0);
                view1.setLayoutParams(new FrameLayout.LayoutParams(iconMarginLeft, ViewGroup.LayoutParams.MATCH_PARENT));
                linearLayout.addView(view1);
                ImageView imageView = new ImageView(getContext());
                imageView.setLayoutParams(new FrameLayout.LayoutParams(iconWidth, iconHeight));
                setDefaultIcon(imageView, i);
                linearLayout.addView(imageView);

                View view = new View(getContext());
                view.setTag(1);
                view.setLayoutParams(new FrameLayout.LayoutParams(textMarginLeft, ViewGroup.LayoutParams.MATCH_PARENT));
                linearLayout.addView(view);
            }
            //TAB TEXT
            TextView tabTitleView = new TextView(getContext());
            // The title wraps its content unless a custom text color was set, in which case it
            // spans a full tab share.
            tabTitleView.setLayoutParams(new FrameLayout.LayoutParams(textColor == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : mWidth / (visibleSize > 0 ? visibleSize : (tabNames.length > 3 ? 4 : tabNames.length)),
                    ViewGroup.LayoutParams.MATCH_PARENT));
            tabTitleView.setText(s[i]);
            tabTitleView.setGravity(Gravity.CENTER);
            // With icons shown, the text color comes only from the selection pass after the loop.
            if (!iconVisable) {
                tabTitleView.setTextColor(textColor == 0 ? Color.WHITE : textColor);
            }
            tabTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
            linearLayout.addView(tabTitleView);
            linearLayout.setOnClickListener(new TabClickListener());
            mTabViewLayout.addView(linearLayout, i);
        }
        // Marks tab 0 as selected; s must hold at least one title, because row 0 is read here.
        // Without icons row 0 holds only the TextView at index 0, so both checks fail and no
        // selection colors are applied.
        if(((LinearLayout)mTabViewLayout.getChildAt(0)).getChildAt(1) instanceof ImageView){
            checked(((ImageView)((LinearLayout)mTabViewLayout.getChildAt(0)).getChildAt(1)), 0);
        }
        if(((LinearLayout)mTabViewLayout.getChildAt(0)).getChildAt(3) instanceof TextView){
            checked(((TextView)((LinearLayout)mTabViewLayout.getChildAt(0)).getChildAt(3)), 0);
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        if (viewPager != null) {
            // Replaces any listener already on the pager; other code must use
            // setOnPageChangeListener to keep getting events, which are forwarded.
            viewPager.setOnPageChangeListener(new InternalViewPagerListener());
        }
    }

    public void refreshView(float distance) {
        // Shrink range per tab: mWidth/4 - mWidth/6 in integer math, less a tenth. With mWidth
        // 1200 that is 300 - 200 = 100, then 90.
        float itemWidth = mWidth / 4 - mWidth / 6;
        itemWidth -= itemWidth / 10;
        // Fraction of the view height covered by distance. At a distance equal to the height,
        // scale is 1, so in that example mDistance is 90, text alpha is 0, text size drops by a
        // quarter and the text spacer shrinks to 0.
        float scale = (distance) / (getHeight());
        int mDistance = (int) (scale * itemWidth);
        for (int i = 0; i < mTabViewLayout.getChildCount(); i++) {
            if (mTabViewLayout.getChildAt(i) instanceof LinearLayout) {
                mTabViewLayout.getChildAt(i).setLayoutParams(new LinearLayout.LayoutParams(mWidth / (visibleSize > 0 ? visibleSize : (tabNames.length > 3 ? 4 : tabNames.length)) - mDistance, ViewGroup.LayoutParams.MATCH_PARENT));
                LinearLayout l = (LinearLayout) mTabViewLayout.getChildAt(i);
                // The underline is trimmed on the right by half of mDistance, rounded up (90 gives
                // 45); onDraw clamps negative values to 0.
                tabLineWidth = mDistance - mDistance / 2;
                for (int j = 0; j < l.getChildCount(); j++) {
                    // TextView is tested first because it is also a View; the else branch sees the
                    // spacers and the icon, and only the tag-1 spacer before the text is resized.
                    if (l.getChildAt(j) instanceof TextView) {
                        TextView textView = (TextView) l.getChildAt(j);
                        textView.setAlpha(1 - scale);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize - (tabTextSize * scale) / 4);
                    } else if (l.getChildAt(j) instanceof View) {
                        View view = l.getChildAt(j);
                        if (view.getTag() != null && ((Integer) view.getTag()) == 1) {
                            int margin = textMarginLeft - (int) (textMarginLeft * scale);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(margin,
                                    ViewGroup.LayoutParams.MATCH_PARENT);
                            view.setLayoutParams(layoutParams);
                        }
                    }
                }
            }
        }
    }

    /**
     * Scroll to current tab.
     *
     * @param tabIndex       The tab index.
     * @param positionOffset The offset index.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = mTabViewLayout.getChildCount();
        // Ignores indexes outside the strip, including any index when the strip is empty.
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }
        View selectedChild = mTabViewLayout.getChildAt(tabIndex);
        if (selectedChild != null) {
            // The target is the tab's left edge plus the in-progress offset, so the strip glides
            // as the page is dragged.
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            // Resting on the first tab skips mTitleOffset, so the scroll stays at its left edge.
            if (tabIndex > 0 || positionOffset > 0) {
                targetScrollX -= mTitleOffset;
            }
            scrollTo(targetScrollX, 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = mTabViewLayout.getChildCount();
            if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
                return;
            }
            // Stored for onDraw, which the invalidate below triggers.
            currentPosition = position;
            currentPositionOffset = positionOffset;
            mTabViewLayout.onViewPagerPageChanged(position, positionOffset);
            // Every position within the strip moves the underline, scrolls the strip and forwards
            // onPageScrolled.
            if (position < tabStripChildCount) {
                invalidate();
                View selectedTitle = mTabViewLayout.getChildAt(position);
                // Distance past the current tab's left edge: with offset 0.5 and a 250 px tab, 125
                // px.
                int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
                scrollToTab(position, extraOffset);

                if (mViewPagerPageChangeListener != null) {
                    mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Remembered so that onPageSelected can tell a selection made while idle from one made
            // during a drag or settle.
            mScrollState = state;

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // The icon and text highlight update on every selection, but position and scroll snap
            // only when idle, because while scrolling onPageScrolled already places them.
            select(position);
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabViewLayout.onViewPagerPageChanged(position, 0);
                scrollToTab(position, 0);
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }
    }

    /**
     * Resets every row's icon to its default first, then sets the selected icon on view; doing it
     * in the other order would overwrite the selection. index picks from iconsSelect and must be
     * below four.
     */
    private void checked(ImageView view, int index) {
        for (int i = 0; i < mTabViewLayout.getChildCount(); i++) {
            if (mTabViewLayout.getChildAt(i) instanceof LinearLayout) {
                LinearLayout childAt2 = (LinearLayout) mTabViewLayout.getChildAt(i);
                if (childAt2.getChildAt(1) instanceof ImageView) {
                    setDefaultIcon((ImageView)childAt2.getChildAt(1), i);
                }
            }
        }
        view.setImageResource(iconsSelect[index]);
    }

    private void setDefaultIcon(ImageView view, int index) {
        view.setImageResource(iconsDef[index]);
    }

    /**
     * Same reset-then-select order as the icon version, applied to text colors.
     */
    private void checked(TextView view, int index) {
        for (int i = 0; i < mTabViewLayout.getChildCount(); i++) {
            if (mTabViewLayout.getChildAt(i) instanceof LinearLayout) {
                LinearLayout childAt2 = (LinearLayout) mTabViewLayout.getChildAt(i);
                if (childAt2.getChildAt(3) instanceof TextView) {
                    setDefaultTextColor((TextView)childAt2.getChildAt(3), i);
                }
            }
        }
        view.setTextColor(textColorSelect == 0 ? Color.WHITE : textColorSelect);
    }

    private void setDefaultTextColor(TextView view, int index) {
        view.setTextColor(textColor == 0 ? mContext.getResources().getColor(R.color.kyx_66ffffff) : textColor);
    }

    /**
     * Click tab.
     */
    private class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Finds the tapped row by identity; setting the pager item then leads to
            // onPageSelected, which updates the highlight.
            for (int i = 0; i < mTabViewLayout.getChildCount(); i++) {
                if (v == mTabViewLayout.getChildAt(i)) {
                    if (mViewPager != null) {
                        mViewPager.setCurrentItem(i);
                    }
                    return;
                }
            }
        }
    }

    public void select(int index) {
        // Only the upper bound is checked; index must not be negative.
        if (index <= mTabViewLayout.getChildCount() - 1) {
            if(((LinearLayout)mTabViewLayout.getChildAt(index)).getChildAt(1) instanceof ImageView){
                checked(((ImageView)((LinearLayout)mTabViewLayout.getChildAt(index)).getChildAt(1)), index);
            }
            if(((LinearLayout)mTabViewLayout.getChildAt(index)).getChildAt(3) instanceof TextView){
                checked(((TextView)((LinearLayout)mTabViewLayout.getChildAt(index)).getChildAt(3)), 0);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing to draw before titles exist; isInEditMode also skips drawing in the layout
        // editor.
        if (isInEditMode() || tabNames == null || tabNames.length == 0) {
            return;
        }
        final int height = getHeight();
        rectPaint.setColor(indicatorColor);
        final View currentTab = mTabViewLayout.getChildAt(currentPosition);
        float lineLeft = currentTab.getLeft();
        float lineRight = currentTab.getRight();
        // if there is an offset, start interpolating left and right coordinates between current and next tab
        if (currentPositionOffset > 0f && currentPosition < tabNames.length - 1) {
            View nextTab = mTabViewLayout.getChildAt(currentPosition + 1);
            final float nextTabLeft = nextTab.getLeft();
            final float nextTabRight = nextTab.getRight();
            lineLeft = (currentPositionOffset * nextTabLeft + (1f - currentPositionOffset) * lineLeft);
            lineRight = (currentPositionOffset * nextTabRight + (1f - currentPositionOffset) * lineRight);
        }
        if (tabLineWidth < 0) {
            tabLineWidth = 0;
        }
        // A bar indicatorHeight tall along the bottom edge, shortened on the right by
        // tabLineWidth.
        canvas.drawRect(lineLeft, height - indicatorHeight, lineRight - tabLineWidth, height, rectPaint);
    }
}
