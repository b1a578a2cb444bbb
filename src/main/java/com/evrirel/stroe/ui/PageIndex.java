/*
 * Splits every database app into two five-column grids. Apps whose package starts with com.digi or
 * equals StoreConstants.authPackageName go to the hot grid, all others go to the latest grid, and
 * com.digi.launcher2 is left out. Clicking a cell maps its position into the matching list and
 * opens AppDetailActivity, except for the app named by R.string.mibo_app, which opens
 * GiveAwayAccountActivity. The same name check in the adapter replaces that app's remote icon with
 * a bundled drawable.
 */
package com.evrirel.stroe.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.asappstore.noauth2.store.R;
import com.evrirel.stroe.model.AppInfo;
import com.evrirel.stroe.view.MyGridView;

import app.store.AppDatabase;
import app.store.AppLauncher;
import app.store.AppLog;
import app.store.ImageLoaderHelper;
import app.store.StoreConstants;

import java.util.ArrayList;
import java.util.List;

public class PageIndex extends PageParent {

	private MyGridView hotGrid;

	private MyGridView latestGrid;

	private int columnCount = 5;

	private List<AppInfo> hotApps = new ArrayList<AppInfo>();

	private List<AppInfo> latestApps = new ArrayList<AppInfo>();

	/**
	 * The special case compares the app's display name with a string resource, so it follows the
	 * device's localized text. Other apps go to the detail page as a Parcelable extra.
	 */
	private void openApp(AppInfo appInfo) {
		if (appInfo != null) {
			if( appInfo.getName().equals(this.getContext().getString(R.string.mibo_app))){
				// This app opens the give-away account screen instead of the detail page
				Intent intent = new Intent(getContext(), GiveAwayAccountActivity.class);
				startActivity(intent);
			}else{
				AppLauncher
				.launchActivityWithParcelable(getActivity(),
						AppDetailActivity.class, "com.moon.appstore.intent.param01",
						appInfo);
			}
			
		}
	}

	private void bindViews(View v) {
		hotGrid = (MyGridView) v.findViewById(R.id.index_grid_hot);
		latestGrid = (MyGridView) v.findViewById(R.id.index_grid_latest);

		hotGrid.setNumColumns(columnCount);
		latestGrid.setNumColumns(columnCount);

		hotGrid.setOnItemClickListener(hotItemClickListener);
		latestGrid.setOnItemClickListener(latestItemClickListener);

		// The lists are filled while views are bound, so each onCreateView reloads them from the
		// database; clearing first keeps a rebuilt view from showing duplicates.
		AppDatabase appDb = AppDatabase.getInstance();
		List<AppInfo> appInfos = appDb.getAllAppInfos();
		if (appInfos != null) {
			hotApps.clear();
			latestApps.clear();
			for (AppInfo appInfo : appInfos) {
				AppLog.getInstance().info(
						"appInfo =" + appInfo.getPkgname());
				//Don't display com.digi.launcher2
				if(appInfo.getPkgname().equals("com.digi.launcher2")){
					 continue;
				}
				// This runs after the launcher skip, so com.digi.launcher2 never reaches the hot
				// list even though its package starts with com.digi.
				if (appInfo.getPkgname().startsWith("com.digi")
						|| appInfo.getPkgname().equals(
								StoreConstants.authPackageName) ) {
					hotApps.add(appInfo);
				} else {
					latestApps.add(appInfo);
				}
			}
			// Hot apps
			IndexAppAdapter adapterHotApps = new IndexAppAdapter(getActivity(),
					hotApps);
			hotGrid.setAdapter(adapterHotApps);

			// Latest
			IndexAppAdapter adapterLatest = new IndexAppAdapter(getActivity(),
					latestApps);
			latestGrid.setAdapter(adapterLatest);
		}

	}

	/**
	 * The position indexes hotApps, the same list the hot adapter holds; errors such as an
	 * out-of-range position are printed, not thrown.
	 */
	private AdapterView.OnItemClickListener hotItemClickListener = (parent, view, position, id) -> {

		try {
			if (hotApps != null) {
				AppInfo appInfo = hotApps.get(position);
				openApp(appInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	};

	/**
	 * Same as the hot listener, but it indexes latestApps.
	 */
	private AdapterView.OnItemClickListener latestItemClickListener =
	(parent, view, position, id) -> {

		try {
			if (latestApps != null) {

				AppInfo appInfo = latestApps.get(position);
				openApp(appInfo);

			}
		} catch (Exception e) {
			e.printStackTrace();

		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.page_index, null);
		bindViews(v);

		return v;
	}

	/**
	 * Static, so it keeps its own Context for the string lookup in getView.
	 */
	public static class IndexAppAdapter extends BaseAdapter {

		private List<AppInfo> apps;
		private LayoutInflater inflater;
		private Context context;

		public IndexAppAdapter(Context ctx, List<AppInfo> appInfos) {
			super();
			this.apps = appInfos;
			this.inflater = LayoutInflater.from(ctx);
			this.context = ctx;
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

			IndexViewHolder holder;
			if (convertView == null) {
				holder = new IndexViewHolder();
				convertView = inflater.inflate(R.layout.app_item, null);

				holder.icon = (ImageView) convertView
						.findViewById(R.id.app_item_imageview);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.app_item_name);
				convertView.setTag(holder);

			} else {
				holder = (IndexViewHolder) convertView.getTag();
			}
			AppInfo appInfo = apps.get(position);
			holder.nameView.setText(appInfo.getName());
			// For the app named like R.string.mibo_app, the bundled icon is used and its icon URL
			// is never requested.
			if(context.getString(R.string.mibo_app).equals(appInfo.getName())){
				holder.icon.setImageResource(R.drawable.mibo_icon);
			}else{
				String iconurl = appInfo.getIconurl();
				if (holder.icon != null) {
					ImageLoaderHelper.getInstance()
							.display(holder.icon, iconurl, 50);
				}
			}

			return convertView;
		}

		class IndexViewHolder {
			ImageView icon;
			TextView nameView;
		}

	}

}
