/*
 * Two tab buttons switch between a grid of installed user apps and a grid of database apps flagged
 * as having a newer version, with a count of the flagged apps. The updatable list is built
 * synchronously in onCreateView. Installed apps are scanned on a background thread that posts
 * message 1048849 to uiHandler, which fills the installed grid and hides the progress bar. Each
 * AppStatus event on the bus rescans installed apps and rebuilds the updatable list and count.
 * Clicking an installed app stores it in the static selectedSysApp before AppInfoDetailActivity is
 * opened.
 */
package com.evrirel.stroe.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.asappstore.noauth2.store.R;
import com.evrirel.stroe.model.AppInfo;
import com.evrirel.stroe.model.AppStatus;
import com.evrirel.stroe.model.SysApp;

import adapter.SysAppAdapter;
import adapter.UpdatableAppAdapter;

import app.store.AppDatabase;
import app.store.AppLauncher;
import app.store.AppLog;
import app.store.InstalledAppScanner;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows the installed apps and the apps with a newer version in two grids.
 * 
 */
public class PageManage extends PageParent {

	/**
	 * Written just before AppInfoDetailActivity is launched; it keeps the last app clicked until
	 * the next click replaces it.
	 */
	public static SysApp selectedSysApp = null;

	private Button installedButton;

	private Button updatableButton;

	/** Installed Apps */
	private GridView installedGrid;
	/** Grid of updatable apps */
	private GridView updatableGrid;
	/** Updatable apps count */
	private TextView updateCountView;

	private ProgressBar progressBar;

	private SysAppAdapter installedAdapter;
	/** Installed user's apps list */
	private List<SysApp> sysApps;

	/** Updatable apps list from AppDatabase */
	private List<AppInfo> updatableApps = null;

	private final AppLog logger = AppLog.getInstance();

	/**
	 * Runs the scan off the main thread and writes sysApps there; the installed grid is only
	 * touched when the handler receives the message.
	 */
	private Runnable loadSysAppsTask = new Runnable() {

		@Override
		public void run() {
			sysApps = InstalledAppScanner.getInstalledUserApps(getActivity());
			// Installed apps loaded
			uiHandler.sendEmptyMessage(1048849);
		}

	};

	/**
	 * Needs updatableApps to exist already, as created in onCreateView. The method clears and
	 * refills that same list object. An app counts as updatable only when getIsNewVersion returns
	 * exactly 1.
	 */
	private void loadUpdatableApps() {
		updatableApps.clear();
		AppDatabase appDb = AppDatabase.getInstance();
		List<AppInfo> allApps = appDb.getAllAppInfos();
		
		for (AppInfo appInfo : allApps) {

			if (appInfo.getIsNewVersion() == 1) {
				updatableApps.add(appInfo);
			}

		}
	}

	/**
	 * Initiate view
	 * 
	 * @param v
	 */
	private void initViews(View v) {
		installedButton = (Button) v.findViewById(R.id.manage_installed);
		// The installed tab starts highlighted, matching the grid that is shown once loading ends.
		installedButton.setTextColor(this.getResources().getColor(
				R.color.btn_click_color));
		updatableButton = (Button) v.findViewById(R.id.manage_updatable);

		installedGrid = (GridView) v.findViewById(R.id.manage_grid);

		updatableGrid = (GridView) v.findViewById(R.id.manage_can_update);

		updateCountView = (TextView) v.findViewById(R.id.manage_update_textview);

		// Shown while the installed apps load
		progressBar = (ProgressBar) v.findViewById(R.id.page_manage_progress);

		installedGrid.setNumColumns(5);
		updatableGrid.setNumColumns(5);

		installedButton.setOnClickListener(installedTabClickListener);
		updatableButton.setOnClickListener(updatableTabClickListener);
		installedGrid.setOnItemClickListener(installedItemClickListener);
		updatableGrid.setOnItemClickListener(updatableItemClickListener);

		// Get the updatable app list from AppDatabase.
		loadUpdatableApps();
		refreshUpdateCount();

		// Started after the grids and listeners are set up, so the handler finds installedGrid
		// ready when the message arrives.
		new Thread(loadSysAppsTask).start();

	}

	/**
	 * Only show specified view and hide others
	 * 
	 * @param view
	 */
	private void showOnly(View view) {
		installedGrid.setVisibility(View.GONE);
		updatableGrid.setVisibility(View.GONE);

		view.setVisibility(View.VISIBLE);
	}

	/**
	 * Show updatable list
	 */
	private void refreshUpdateCount() {
		// Builds a new adapter on every call; the count is the list size as text, so three flagged
		// apps shows 3.
		if (updatableApps != null) {
			UpdatableAppAdapter gridAdapter = new UpdatableAppAdapter(
					getActivity(), updatableApps);

			updatableGrid.setAdapter(gridAdapter);
			updateCountView.setText("" + updatableApps.size());
		} else {
			updateCountView.setText("0");
		}

	}

	private void refreshInstalledList() {
		// Scans on the calling thread, unlike the startup path; it is called from the main-thread
		// event handler.
		sysApps = InstalledAppScanner.getInstalledUserApps(getActivity());
		installedAdapter = new SysAppAdapter(getActivity(), sysApps);
		installedGrid.setAdapter(installedAdapter);
		installedAdapter.notifyDataSetChanged();
	}

	/**
	 * Choose tab and set its text color
	 * 
	 * @param checkedTab
	 */
	private void highlightTab(Button checkedTab) {
		installedButton.setTextColor(getResources().getColor(
				R.color.text_color));
		updatableButton.setTextColor(this.getResources().getColor(
				R.color.text_color));

		checkedTab.setTextColor(getResources().getColor(
				R.color.btn_click_color));

	}

	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 1048849 is sent by loadSysAppsTask once sysApps is set; 4097 redraws the updatable
			// grid and count.
			switch (msg.what) {
			case 4097:
				refreshUpdateCount();
				break;
			case 1048849:
				installedAdapter = new SysAppAdapter(getActivity(), sysApps);
				installedGrid.setAdapter(installedAdapter);

				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
					installedGrid.setVisibility(View.VISIBLE);
				}

				break;
			default:
				break;
			}
		}
	};

	private AdapterView.OnItemClickListener updatableItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (updatableApps != null) {
				AppInfo appInfo = updatableApps.get(position);
				AppLauncher
						.launchActivityWithParcelable(getActivity(),
								AppDetailActivity.class,
								"com.moon.appstore.intent.param01", appInfo);

			}

		}
	};

	private View.OnClickListener updatableTabClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			highlightTab((Button) view);
			showOnly(updatableGrid);
			if (updatableGrid.getVisibility() == View.VISIBLE) {
				refreshUpdateCount();
			}
		}
	};

	private AdapterView.OnItemClickListener installedItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// sysApps stays null until the background scan finishes, so clicks before then do
			// nothing.
			if (sysApps != null) {
				selectedSysApp = sysApps.get(position);
				AppLauncher.launchActivity(getActivity(),
						AppInfoDetailActivity.class);
			}
		}

	};

	private View.OnClickListener installedTabClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			highlightTab((Button) view);
			showOnly(installedGrid);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with the unregister in onDestroy, so the subscription spans the fragment's life
		// rather than its view's.
		EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.page_manage, null);

		// Created before initViews, because loadUpdatableApps clears this list.
		updatableApps = new ArrayList<AppInfo>();

		initViews(v);

		return v;
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);

		super.onDestroy();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(AppStatus appStatus) {
		logger.info("onEvent...installInfo installInfo="
				+ appStatus.getInstallStatus());
	
			refreshInstalledList();
			loadUpdatableApps();
			refreshUpdateCount();
	
	}

}
