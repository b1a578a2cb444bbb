/*
 * Provides an on-screen keyboard search over the apps that AppDatabase returns. Tapping a key
 * appends its character to the keyword text view, up to 15 characters, and clear and backspace
 * buttons edit it. The search button copies that text into query, and search keeps the apps whose
 * names start with it. Matches go into the shared results list, one panel is made visible through
 * showOnly, and tapping a result opens AppDetailActivity with that AppInfo. onCreate must run
 * before any search, because it fills allApps and creates results.
 */
package com.evrirel.stroe.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.asappstore.noauth2.store.R;
import com.evrirel.stroe.model.AppInfo;

import app.store.AppDatabase;
import app.store.AppLauncher;

import java.util.ArrayList;
import java.util.List;

public class PageSearch extends Fragment{
	private GridView keyGrid;
	private Button searchButton;
	private ListView resultList;
	private LinearLayout noResultLayout;
	private LinearLayout progressLayout;
	private Button clearButton;
	private Button backspaceButton;
	private TextView keywordText;
	
	private KeyAdapter keyAdapter;
	
	private String query;
	/**
	 * Reused across searches: search clears and refills this one list. The result adapter and the
	 * click listener both index into it, so a row's position maps to the same AppInfo in both.
	 */
	private List<AppInfo> results = null;
	/**
	 * Filled once in onCreate and scanned in order by every search.
	 */
	private List<AppInfo> allApps = null;
	
	private AdapterView.OnItemClickListener resultClickListener=new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The position indexes the results list that the current adapter displays.
			openDetail(results.get(position));
		}};
	private void openDetail(AppInfo info){
		if(info!=null){
			// Null entries are ignored; otherwise the AppInfo is passed as a Parcelable extra
			// under this key.
			AppLauncher.launchActivityWithParcelable(getActivity(), AppDetailActivity.class, "com.moon.appstore.intent.param01", info);
		}
	}
	private View.OnClickListener searchClickListener=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// Kept in a field because search reads query rather than taking a parameter; an empty
			// field shows a toast instead of searching.
			query=keywordText.getText().toString();
			if(!TextUtils.isEmpty(query)){
				search();
			}else{
				Toast.makeText(getActivity(), R.string.input_search_string, Toast.LENGTH_SHORT).show();
			}
		}};
	private View.OnClickListener backspaceListener=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// Drops the last character; on an empty field nothing changes.
			String curStr = (String) keywordText.getText();
			if(curStr.length()>=1) { //还剩一个
				keywordText.setText(curStr.substring(0, curStr.length()-1));
			}
		}};
	private View.OnClickListener clearListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			keywordText.setText("");
			
		}	
	};
	private AdapterView.OnItemClickListener keyItemClickListener = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The grid position maps straight into keys, so position 0 types A and position 35
			// types 0.
			appendKey(keys[position]);
		}};
		
	
	/**
	 * The match ignores case, and results keep the order of allApps. A fresh adapter is set
	 * on every search that finds something.
	 */
	private void search() {
		results.clear();
		for(AppInfo info : allApps){
			// This is a prefix match: query "ab" matches "Abacus" but not "Cab". A name shorter
			// than the query never matches, since the compared region would run past its end.
			if(info.getName().regionMatches(true, 0, query, 0, query.length()))
				results.add(info);
		}
		if(results.size()==0){
			// An empty result hides the list and the progress panel and shows only the no-result
			// layout.
			showOnly(noResultLayout);
		}else{
			showOnly(resultList);
			SearchResultAdapter adapter = new SearchResultAdapter(getActivity(), results);
			resultList.setAdapter(adapter);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The whole app list is read once here, and search filters it later without touching the
		// database again.
		allApps = AppDatabase.getInstance().getAllAppInfos();
		// Created here so that search can clear and refill it without a null check.
		results = new ArrayList<AppInfo>();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.page_search, null);
		keyGrid = (GridView)view.findViewById(R.id.search_grid);
		searchButton = (Button)view.findViewById(R.id.search_button);
		clearButton = (Button)view.findViewById(R.id.seach_btn_clear);
		backspaceButton = (Button)view.findViewById(R.id.seach_btn_back);
		keywordText = (TextView)view.findViewById(R.id.seach_edittext);
		noResultLayout = (LinearLayout)view.findViewById(R.id.search_result_no);
		progressLayout = (LinearLayout)view.findViewById(R.id.search_result_progress);
		resultList = (ListView)view.findViewById(R.id.search_result_list);
		clearButton.setOnClickListener(clearListener);
		backspaceButton.setOnClickListener(backspaceListener);
		searchButton.setOnClickListener(searchClickListener);
		
		// The application context is used only to build the inflater for key items.
		keyAdapter = new KeyAdapter(getActivity().getApplicationContext(), keys);
		keyGrid.setAdapter(keyAdapter);
		keyGrid.setOnItemClickListener(keyItemClickListener);
		resultList.setOnItemClickListener(resultClickListener);
		return view;
	}
	/**
	 * 36 keys in grid order: letters A to Z, then digits 1 to 9 and 0.
	 */
	public static final String[] keys = { "A", "B", "C", "D", "E", "F","G","H", "I",
		"J", "K", "L", "M", "N", "O",  "P", "Q", "R", "S", "T", "U",
		"V", "W", "X", "Y", "Z", "1", "2","3",  "4", "5", "6", "7", "8", "9", "0"
	};
	/**
	 * Adapts a key array to one button per cell in the key grid.
	 */
	class KeyAdapter extends BaseAdapter {
		
		private Context context;
		private String[] keys;
		private LayoutInflater inflater;
		public KeyAdapter(Context context, String[] keys) {
			this.context = context;
			this.keys = keys;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return keys.length;
		}

		@Override
		public Object getItem(int position) {
			return keys[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		private View.OnClickListener keyClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getView stores each key's text as its button's tag, so one listener serves every
				// button.
				String key = (String) v.getTag();
				appendKey(key);
			}
		};

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			KeyHolder holder = null;
			View view = null;
			// A new cell is inflated only when no recycled view is given; otherwise the holder
			// saved in the view's tag is reused.
			if (convertView == null) {
				holder = new KeyHolder();
				view = inflater.inflate(R.layout.search_key_item, null);
				holder.keyButton = (Button) view.findViewById(R.id.search_key_button);
				view.setTag(holder);
			} else {
				holder = (KeyHolder) convertView.getTag();
				view = convertView;
			}	
			// The text, tag and listener are set again on every call, since a recycled view may
			// last have shown another key.
			holder.keyButton.setText(keys[position]);
			holder.keyButton.setTag(keys[position]);
			holder.keyButton.setOnClickListener(keyClickListener);
			view.setBackgroundResource(R.drawable.btn_search_key_l);
			return view;
			
		}
		class KeyHolder {
			Button keyButton;
		}
	}

	private void appendKey(String key) {
		String curStr = (String) keywordText.getText();
		// The length is checked before appending, so at 15 characters further key presses are
		// ignored and the text never grows past 15.
		if(curStr.length()<15) { //最多录入15个字符
				keywordText.setText(curStr + key);
			}
	}

	/**
	 * Hides all three result panels, then shows the one given; a view outside those three leaves
	 * every panel hidden.
	 */
	private void showOnly(View view){
		noResultLayout.setVisibility(View.GONE);
		progressLayout.setVisibility(View.GONE);
		resultList.setVisibility(View.GONE);
		view.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Shows each matched app as a numbered row with its name.
	 */
	private class SearchResultAdapter extends BaseAdapter{

		private List<AppInfo> items;
		private LayoutInflater inflater;
		
		public SearchResultAdapter(Context context, List<AppInfo> items){
			this.items=items;
			this.inflater=LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ResultHolder holder = null;
			View view = null;
			if (convertView == null) {
				holder = new ResultHolder();
				view = inflater.inflate(R.layout.search_result_item, null);
				holder.idView=(TextView)view.findViewById(R.id.search_result_id);
			    holder.nameView=(TextView)view.findViewById(R.id.search_result_name);
				view.setTag(holder);
			} else {
				holder = (ResultHolder) convertView.getTag();
				view = convertView;
			}	
			
			// Reads the fragment's results rather than items; search passes in that same list, so
			// both refer to one list.
			AppInfo info=results.get(position);
			// Row numbers are 1-based: position 0 shows 1.
			holder.idView.setText(String.valueOf(position+1));
			// A null entry or a null name leaves whatever name a recycled row last showed.
			if(info!=null){
				if(info.getName()!=null){
					holder.nameView.setText(info.getName());
				}
			}
			return view;
		}
		class ResultHolder {
			TextView idView;
			TextView nameView;
		}
	}
}
