/*
 * Shows the about screen, with only the header's left back section enabled and the about string as
 * its title. One text view shows "V " followed by the app version name, and the other shows the
 * PUBLISH_DATE meta-data value. aboutClick is an empty click handler.
 */
package com.selvatix.mobile.market.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selvatix.core.utils.MobileUtils;
import com.selvatix.mobile.market.R;

public class AboutActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because BaseActivity.setContentView builds the header
        // from these flags.
        setInit(INIT, NOT_INIT, NOT_INIT, NOT_INIT);

        setContentView(R.layout.activity_about_layout);

        initViews();
    }

    private void initViews() {
        setReturnText(getString(R.string.about));
        TextView versionTextView = (TextView) findViewById(R.id.kyx_about_version);
        TextView numberView = (TextView) findViewById(R.id.kyx_run_number);

        versionTextView.setText("V "
                + MobileUtils.getAppVersionName(getApplicationContext()));
        numberView.setText(MobileUtils.getAppMetaData(getApplicationContext(),
                "PUBLISH_DATE"));
    }

    public void aboutClick(View v) {
    }


}
