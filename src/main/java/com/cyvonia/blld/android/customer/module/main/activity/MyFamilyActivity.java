package com.cyvonia.blld.android.customer.module.main.activity;

import android.app.Activity;
import android.os.Bundle;

import com.cyvonia.blld.android.customer.R;

public class MyFamilyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_family);
    }
}
