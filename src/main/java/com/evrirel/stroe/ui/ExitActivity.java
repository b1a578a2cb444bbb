/*
 * Activity that adds nothing to BaseActivity and sets no layout.
 */
package com.evrirel.stroe.ui;

import android.os.Bundle;

public class ExitActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
