/*
 * Groups the icon, title, progress bar and two progress text views of one list row, together with
 * a ManagerBean reference, as plain public fields.
 */
package com.selvatix.core.manager.domain;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvatix.core.manager.ManagerBean;

public class ViewHolder {
    public ImageView iconView;
    public TextView titleView;
    public ProgressBar progressbar;
    public TextView progressSizeView;
    public TextView progressPercentView;
    public ManagerBean bean;
}
