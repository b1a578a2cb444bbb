/*
 * Hosts the store's main screen: a grid of navigation tabs above a fragment container, where
 * choosing a tab rebuilds the grid with that tab highlighted and swaps in the tab's fragment.
 * onCreate registers a close-system-dialogs receiver and an EventBus subscriber, fills the tab
 * list and download helper in initData, then builds the views and opens tab 0. onDestroy undoes
 * both registrations. Download events posted on the bus start an install when the system download
 * manager reports success, or show a toast on failure. Back always asks before leaving, and offers
 * to cancel the stored downloads when there are any.
 */
package com.evrirel.stroe.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.asappstore.noauth2.store.R;
import com.evrirel.stroe.MyApplication;
import com.evrirel.stroe.model.AppStatus;
import com.evrirel.stroe.model.DownloadInfo;
import com.evrirel.stroe.service.HomeWatcherReceiver;
import com.umeng.analytics.MobclickAgent;

import adapter.NavigationAdapter;

import app.store.DownloadInfoStore;
import app.store.SystemDownloadHelper;
import app.store.TabFactory;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The tab grid and the fragment area share the tabs list, so initData must set it before any view
 * or click code reads it.
 */
@SuppressLint("NewApi")
public class MainActivity extends FragmentActivity {

	/** Navigation tabs */
	private List<TabFactory.TabItem> tabs;
	/** UI elements */
	private GridView navigationGrid;
	private NavigationAdapter navigationAdapter;

	/** System service */
	private DownloadManager downloadManager;
	/**
	 * Wraps downloadManager so onEventMainThread can look up a download's status by its id.
	 */
	private SystemDownloadHelper downloadStatusHelper;

	/**
	 * Receiver for the close-system-dialogs broadcast; created in onCreate and unregistered in
	 * onDestroy.
	 */
	private HomeWatcherReceiver homeWatcher = null;

	private void initData() {
		this.tabs = TabFactory.createTabs();
		this.downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		// The helper gets the same DownloadManager instance that the exit-and-cancel listener uses
		// to remove downloads.
		this.downloadStatusHelper = new SystemDownloadHelper(
				this.downloadManager);
	}

	@SuppressLint("NewApi")
	private void initViews() {
		this.setContentView(R.layout.activity_main);
		this.navigationGrid = (GridView) this
				.findViewById(R.id.navigation_grid);

		// Initial items
		this.navigationAdapter = new NavigationAdapter(this, tabs, 0);

		this.navigationGrid.setAdapter(navigationAdapter);
		this.navigationGrid.setOnItemClickListener(navigationClickListener);
		// Focus goes to the tab grid so key navigation starts on the tabs.
		this.navigationGrid.requestFocus();

		// Default fragment
		showTabFragment(0);
	}

	/**
	 * Registers on the given context, but onDestroy unregisters from this activity, so callers
	 * must pass the activity itself, as onCreate does.
	 */
	private void registerHomeWatcher(Context ctx) {
		this.homeWatcher = new HomeWatcherReceiver();
		IntentFilter filter = new IntentFilter(
				Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		ctx.registerReceiver(this. homeWatcher, filter);
	}

	/** Show the fragment for a specific tab */
	private void showTabFragment(int pos) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTx = fragmentManager.beginTransaction();
		// pos indexes tabs, so it must be in range; tab 0 opens at start, so the list must
		// not be empty.
		fragmentTx.replace(R.id.fragment_container, tabs.get(pos)
				.getFragment());
		fragmentTx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
		// Each tab switch is pushed onto the back stack. Back is overridden below, so it shows the
		// exit dialog instead of popping these entries.
		fragmentTx.addToBackStack(null);
		fragmentTx.commit();
	}

	/** Ask user to exit */
	private void showExitDialog() {
		// Picks the dialog by whether the download store holds any entries. With one or more, the
		// positive button exits and keeps downloads, and the neutral button exits and cancels
		// them. With none, there is only a plain yes. Both forms get the No button below, which
		// only dismisses.
		AlertDialog.Builder builder = DownloadInfoStore.getInstance().getAll().size() > 0 ? new AlertDialog.Builder(
				this)
				.setTitle(R.string.exit)
				.setMessage(R.string.confirm_exit_down)
				.setPositiveButton(R.string.exit_download, exitListener)
				.setNeutralButton(R.string.exit_close_download,
						exitAndCancelListener)
				: new AlertDialog.Builder(this).setTitle(R.string.exit)
						.setMessage(R.string.confirm_exit)
						.setPositiveButton(R.string.yes, exitListener);

		builder.setNegativeButton(R.string.no, null).show();
	}

	private AdapterView.OnItemClickListener navigationClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			// The grid is rebuilt with the clicked tab highlighted before that tab's fragment is
			// shown.
			updateNavigation(pos);
			showTabFragment(pos);
		}

	};

	/**
	 * Removes each stored download from the system DownloadManager by its id, marks the
	 * application not ready, then ends the whole process rather than just this activity.
	 */
	private OnClickListener exitAndCancelListener = new OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			List<DownloadInfo> downInfos = DownloadInfoStore.getInstance()
					.getAll();
			for (DownloadInfo dinfo : downInfos) {
				long downid = dinfo.getDownloadid();
				downloadManager.remove(downid);
			}

			MyApplication.getInstance().setReady(false);
			System.exit(0);
		}
	};

	/**
	 * Leaves downloads running: marks the application ready and finishes only this activity, so
	 * the process stays alive.
	 */
	private OnClickListener exitListener = new OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			MyApplication.getInstance().setReady(true);
			MainActivity.this.finish();
		}

	};

	/**
	 * Builds a fresh adapter because the highlighted position is fixed at construction; for
	 * example, clicking tab 2 builds NavigationAdapter(this, tabs, 2) and selects item 2.
	 */
	protected void updateNavigation(int position) {
		navigationAdapter = new NavigationAdapter(this, tabs, position);
		navigationGrid.setAdapter(navigationAdapter);
		navigationGrid.setSelection(position);
	}

	@Override
	public void onBackPressed() {
		showExitDialog();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerHomeWatcher(this);
		// Subscribes onEventMainThread to DownloadInfo events; this is paired with the unregister
		// in onDestroy.
		EventBus.getDefault().register(this);
		initData();
		// Must run after initData, because initViews reads tabs.
		initViews();
	}

	@Override
	protected void onDestroy() {
		this.unregisterReceiver(homeWatcher);
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * Runs on the main thread for each DownloadInfo posted to the bus and queries its status by
	 * download id. On success, an AppStatus with install status 2 and the downloaded file path is
	 * passed to the application to install. On failure, a toast names the app. Any other status is
	 * ignored.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(DownloadInfo downInfo) {
		if (downloadStatusHelper.getStatus(downInfo.getDownloadid()) == DownloadManager.STATUS_SUCCESSFUL) {
			AppStatus appStatus = new AppStatus();
			appStatus.setName(downInfo.getName());
			appStatus.setPkgName(downInfo.getPkgName());
			appStatus.setInstallStatus(2);
			appStatus.setFilePath(downInfo.getFilePath());
			MyApplication.getInstance().installApp(appStatus);
		} else if (downloadStatusHelper.getStatus(downInfo.getDownloadid()) == DownloadManager.STATUS_FAILED) {
			MyApplication
					.getInstance()
					.showToast(
							downInfo.getName()
									+ " "
									+ getResources().getString(
											R.string.download_fail_prompt));
		}
	}

	@Override
	protected void onPause() {
		// Reports pause and resume to the analytics agent so it can time each visit to this
		// screen.
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

}
