/*
 * Sorts every app from AppDatabase into five numbered groups by substrings of its category. The
 * screen then shows either a row of group buttons or the app grid of one group. Each button's tag
 * is its group number, which serves both as the map key and as the index into categoryTitles.
 * Clicking a non-empty group replaces the buttons with the detail layout and that group's grid,
 * and clicking a cell opens AppDetailActivity. Back on the grid returns to the buttons and
 * refocuses the last group clicked.
 */
package com.evrirel.stroe.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.asappstore.noauth2.store.R;
import com.evrirel.stroe.model.AppInfo;

import app.store.AppDatabase;
import app.store.AppLauncher;
import app.store.AppLog;
import app.store.ImageLoaderHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PageClassify extends PageParent implements View.OnKeyListener {

	/** UI elements */
	private GridView classifyGrid;
	private LinearLayout classifyDetailLayout;
	private LinearLayout navigationContainer;
	private LinearLayout gridContainer;
	private LinearLayout progressContainer;
	private TextView titleView;

	private LinearLayout movieNav;
	private LinearLayout learnNav;
	private LinearLayout systemNav;
	private LinearLayout gameNav;
	private LinearLayout otherNav;

	/**
	 * The last group button whose click opened a grid; Back on the grid returns focus to it.
	 */
	private View selectedNavView;

	private AppLog logger = AppLog.getInstance();

	/**
	 * Apps grouped by category id
	 */
	private Map<Integer, List<AppInfo>> appsByCategory = null;

	/**
	 * Apps of current classified
	 */
	private List<AppInfo> currentApps = null;

	/**
	 * The clicked position indexes currentApps, the same list the grid adapter was built from, so
	 * positions line up; exceptions are printed rather than thrown.
	 */
	private AdapterView.OnItemClickListener gridItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				if (currentApps != null) {
					AppInfo appInfo = currentApps.get(position);
					openAppDetail(appInfo);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Looked up by group number 1 to 5 taken from the button tags; index 0 is not read by this
	 * code.
	 */
	private int[] categoryTitles = { R.string.classify_movie,
			R.string.classify_movie, R.string.classify_game,
			R.string.classify_chat, R.string.classify_system,
			R.string.classify_others, };

	private View.OnClickListener navClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The tag is an Integer, so it keys the map directly. A group with no apps returns
			// early and leaves the screen unchanged.
			currentApps = appsByCategory.get(v.getTag());
			if (currentApps == null || currentApps.size() == 0) {
				return;
			}

			selectedNavView = v;

			// Show category detail information
			showOnly(classifyDetailLayout);
			// The progress view is shown and then, within the same call, replaced by the grid
			// below, because currentApps is already known to be non-null here.
			gridContainer.setVisibility(View.GONE);
			progressContainer.setVisibility(View.VISIBLE);

			// For example, the game button has tag 2, so the title is categoryTitles[2] and the
			// grid lists appsByCategory.get(2).
			titleView.setText(categoryTitles[(Integer) v.getTag()]);

			if (currentApps != null) {
				gridContainer.setVisibility(View.VISIBLE);
				progressContainer.setVisibility(View.GONE);

				showAppGrid(currentApps);
			}
		}
	};

	/**
	 * Passes the app as a Parcelable extra under a fixed key for AppDetailActivity; a null app
	 * does nothing.
	 */
	private void openAppDetail(AppInfo appInfo) {

		if (appInfo != null) {
			AppLauncher.launchActivityWithParcelable(getActivity(),
					AppDetailActivity.class, "com.moon.appstore.intent.param01",
					appInfo);
		}
	}

	/**
	 * Groups the loaded apps by category
	 */
	private void groupAppsByCategory() {
		/** Category id -> app list */
		appsByCategory = new HashMap<Integer, List<AppInfo>>();

		// Group by app category
		int cateId = 0;
		// The map is rebuilt from scratch on every view creation, so recreating the page picks up
		// the current database contents.
		AppDatabase appDb = AppDatabase.getInstance();
		List<AppInfo> allApps = appDb.getAllAppInfos();
		for (AppInfo ai : allApps) {
			String cateName = ai.getCategory();
			logger.info("cateName =" + cateName);
			// Checks run in order and the first match wins, so a category containing both Game and
			// Video goes to group 1. Matching is a case-sensitive substring test, and anything
			// unmatched falls into group 5.
			if (cateName.contains("Audio") || cateName.contains("Video")) {
				cateId = 1;
			} else if (cateName.contains("Game")) {
				cateId = 2;
			} else if (cateName.contains("Chat")) {
				cateId = 3;
			} else if (cateName.contains("Tools") || cateName.contains("System")) {
				cateId = 4;
			} else {
				cateId = 5;
			}

			// A group's list is created on its first app; putting an existing list back again
			// changes nothing.
			List<AppInfo> apps = appsByCategory.get(cateId);
			if (apps == null) {
				apps = new ArrayList<AppInfo>();
			}
			apps.add(ai);
			appsByCategory.put(cateId, apps);

		}

	}

	private void bindViews(View v) {

		classifyDetailLayout = (LinearLayout) v
				.findViewById(R.id.clssify_detail);
		navigationContainer = (LinearLayout) v
				.findViewById(R.id.navigation_container);
		gridContainer = (LinearLayout) v
				.findViewById(R.id.clssify_grid_container);
		progressContainer = (LinearLayout) v
				.findViewById(R.id.clssify_prog_container);
		titleView = (TextView) v.findViewById(R.id.clssify_title);

		movieNav = (LinearLayout) v.findViewById(R.id.classify_nav_movie);
		// Tags must match the group numbers used in groupAppsByCategory: movie 1, game 2, learn 3,
		// system 4, other 5.
		movieNav.setTag(1);

		learnNav = (LinearLayout) v.findViewById(R.id.classify_nav_learn);
		learnNav.setTag(3);

		systemNav = (LinearLayout) v.findViewById(R.id.classify_nav_system);
		systemNav.setTag(4);

		gameNav = (LinearLayout) v.findViewById(R.id.classify_nav_game);
		gameNav.setTag(2);

		otherNav = (LinearLayout) v.findViewById(R.id.classify_nav_other);
		otherNav.setTag(5);

		classifyGrid = (GridView) v.findViewById(R.id.classify_grid);
		classifyGrid.setNumColumns(5);

		movieNav.setOnClickListener(navClickListener);
		learnNav.setOnClickListener(navClickListener);
		systemNav.setOnClickListener(navClickListener);
		gameNav.setOnClickListener(navClickListener);
		otherNav.setOnClickListener(navClickListener);

		classifyGrid.setOnItemClickListener(gridItemClickListener);
		// The key listener is set only on the grid, so Back is intercepted only while the grid has
		// focus.
		classifyGrid.setOnKeyListener(this);
	}

	/**
	 * Hides the detail and navigation containers and shows the given view
	 * 
	 */
	private void showOnly(View v) {
		// Both top-level containers are hidden first, so only the given one is on screen
		// afterwards.
		classifyDetailLayout.setVisibility(View.GONE);
		navigationContainer.setVisibility(View.GONE);

		v.setVisibility(View.VISIBLE);
	}

	private void showAppGrid(List<AppInfo> appInfos) {
		ClassifyAppAdapter gridAdapter = new ClassifyAppAdapter(getActivity(),
				appInfos);
		classifyGrid.setAdapter(gridAdapter);
		classifyGrid.requestFocus();
		// Focus is also requested for touch mode, so key focus lands on the grid even when the
		// device is in touch mode.
		classifyGrid.requestFocusFromTouch();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.page_classify, null);

		bindViews(v);

		// Classify by app category
		groupAppsByCategory();

		return v;
	}

	/**
	 * Grid adapter for the apps of one category
	 * 
	 */
	class ClassifyAppAdapter extends BaseAdapter {

		private List<AppInfo> apps;
		private LayoutInflater inflater;

		/**
		 * Holds the list passed in, so the adapter shows whatever currentApps referred to when it
		 * was created.
		 */
		public ClassifyAppAdapter(Context ctx, List<AppInfo> appInfos) {
			super();
			this.apps = appInfos;
			this.inflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public Object getItem(int position) {
			return apps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ClassifyViewHolder holder;

			// Standard view recycling: a new cell is inflated and its views cached in a holder
			// tag, and recycled cells reuse that holder.
			if (convertView == null) {

				holder = new ClassifyViewHolder();

				convertView = inflater.inflate(R.layout.app_item, null);

				holder.icon = (ImageView) convertView
						.findViewById(R.id.app_item_imageview);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.app_item_name);
				convertView.setTag(holder);

			} else {

				holder = (ClassifyViewHolder) convertView.getTag();

			}
			AppInfo appInfo = apps.get(position);

			holder.nameView.setText(appInfo.getName());
			try {
				String iconurl = appInfo.getIconurl();
				if (holder.icon != null) {
					// An icon loading failure is printed, and the name set above stays in place.
					ImageLoaderHelper.getInstance().display(holder.icon,
							iconurl, 50);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}

		class ClassifyViewHolder {
			ImageView icon;
			TextView nameView;
		}

	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {

		// Reacts only to the key-down of Back, so the matching key-up does not trigger it again,
		// and returns true to stop further handling. Other keys return false and get default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			showOnly(navigationContainer);
			selectedNavView.requestFocus();
			selectedNavView.requestFocusFromTouch();
			return true;
		}
		return false;

	}

}
