/*
 * Activity that adds nothing beyond BaseActivity's own creation step.
 */
package com.evrirel.stroe.ui;

import android.os.Bundle;

public class SubjectDetailActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

}
