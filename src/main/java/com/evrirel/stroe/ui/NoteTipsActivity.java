/*
 * Shows a tips screen whose checkbox lets the user stop it from appearing again. The choice is
 * kept in the boolean preference is_show_tips, which defaults to true. When OK is pressed while
 * that preference is still true, the choice is saved and HomeActivity is started in a new task.
 * The activity finishes in both cases.
 */
package com.evrirel.stroe.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.asappstore.noauth2.store.R;

import app.store.AppLog;
import app.store.PrefsUtil;

public class NoteTipsActivity extends BaseActivity {

	private Context context;
	private CheckBox showTipsCheck;
	private Button okButton;

	/**
	 * Saves whether the tips should be shown next time
	 */
	private void saveTipsPreference() {
		// Stores false only when the checkbox is visible and checked; for example, visible and
		// unchecked stores true, so the tips show next time.
		PrefsUtil.putBoolean(context, "is_show_tips",
				(!(showTipsCheck.getVisibility() == View.VISIBLE && showTipsCheck
						.isChecked())));
	}

	/**
	 * Open the app store
	 */
	private void finishWithTipsChoice() {
		// When the stored flag is already false, HomeActivity is not started here and the activity
		// only finishes.
		if (PrefsUtil.getBoolean(context,
				"is_show_tips", true)) {
			saveTipsPreference();
			Intent i = new Intent();
			i.setClass(context, HomeActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);

		}

		finish();
	}

	public NoteTipsActivity() {
		super();
		AppLog.getInstance();
	}

	@Override
	public void onBackPressed() {
		// Back ends the whole process instead of returning to a previous screen.
		System.exit(0);
	}

	@SuppressLint("ResourceType")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notetips);
		context = this;
		showTipsCheck = (CheckBox) findViewById(R.id.check_show);
		okButton = (Button) findViewById(R.id.btn_ok);

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithTipsChoice();
			}
		});

		// Once the tips are turned off, the checkbox is hidden with INVISIBLE, which keeps its
		// space in the layout.
		showTipsCheck
				.setVisibility(PrefsUtil.getBoolean(context,
						"is_show_tips", true) ? View.VISIBLE
						: View.INVISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
