package com.zalnoza.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.zalnoza.R;

/** The upgrade screen. The app holds no billing, so nothing is bought here. */
public class BuyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(R.string.upgrade_text);
        setContentView(text);
    }
}
