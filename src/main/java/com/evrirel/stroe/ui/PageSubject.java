/*
 * Shows topics from AppSubjectCache in a paged 2 by 2 grid with a page indicator, plus a detail
 * panel for the chosen topic. D-pad left or right on an edge column changes page and keeps the
 * row. A click turns the grid position into an index into the full list, fills the detail panel
 * with title, description and image, and starts a background task. Back on the detail panel
 * returns to the topic grid. The download button shows a spinner and starts a background thread;
 * the message handling in the constructor then keeps only apps that are not installed and hands
 * each to DownloadManager.
 */
package com.evrirel.stroe.ui;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.asappstore.noauth2.store.R;
import com.evrirel.stroe.model.AppDetailInfo;
import com.evrirel.stroe.model.AppInfo;
import com.evrirel.stroe.model.AppSubject;
import com.evrirel.stroe.model.DownloadInfo;
import com.evrirel.stroe.view.PageIndicatorView;

import app.store.AppInstaller;
import app.store.AppLauncher;
import app.store.AppSubjectCache;
import app.store.DownloadInfoStore;
import app.store.ImageLoaderHelper;
import app.store.InstalledAppScanner;
import app.store.PrefsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

public class PageSubject extends PageParent implements View.OnKeyListener {

	private GridView subjectGrid;
	private PageIndicatorView pageIndicator;
	private FrameLayout subjectContainer;
	private LinearLayout detailContainer;
	private TextView detailTitle;
	private TextView detailContent;
	private Button detailDownload;
	private ImageView detailImage;
	private GridView detailGrid;
	
	private List<AppSubject> subjects;
	private List<AppInfo> detailApps;
	private AppSubject selectedSubject;
	
	private int columns = 2;
	private int rows = 2;
	/**
	 * Computed once from the starting columns and rows (4); changing either later does not update
	 * it.
	 */
	private int pageSize = columns * rows;
	/**
	 * Column count for the detail app grid, applied in initViews.
	 */
	private int detailColumns = 5;

	/**
	 * 1-based; the indicator takes currentPage minus 1, and a topic's index in the full list is
	 * (currentPage - 1) * pageSize + grid position.
	 */
	private int currentPage = 1;
	/**
	 * Set by countPages in loadData; it is 0 when there are no topics.
	 */
	private int pageCount;
	
	private ProgressDialog progressDialog;
	private DownloadManager downloadManager;
	private ProgressBar loadingBar;
	
	private View.OnClickListener downloadClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Refuses to start while the detail grid holds no apps.
			if (detailApps == null || detailApps.size() <= 0) {
				Toast.makeText(getActivity(), R.string.subject_is_null,
						Toast.LENGTH_SHORT).show();
				return;
			}
			// The spinner stays up until the download message case dismisses it.
			showProgress();
			new Thread(downloadTask).start();
		}
	};
	
	/**
	 * Apps queued for download; the download message case replaces this list with a filtered one
	 * rather than editing it in place.
	 */
	private List<AppDetailInfo> pendingApps = new ArrayList<AppDetailInfo>();
	private Runnable downloadTask = new Runnable() {

		@Override
		public void run() {
		}
	};

	public PageSubject() {
		new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				List<AppDetailInfo> list;
				// One case rebuilds the detail grid after loading; the other filters pending apps
				// and starts their downloads.
				switch (msg.what) {
					// 详情应用加载完成
					case 4097:	
						// Hides the loading bar, rebuilds the grid from detailApps, then moves
						// focus to it.
						loadingBar.setVisibility(View.GONE);
						refreshDetailGrid();
						detailGrid.requestFocus();
						detailGrid.requestFocusFromTouch();
						break;
					// 下载处理
					case 65553:
						// Copies pendingApps, then rebuilds it with only apps whose package is not
						// installed. For example, 3 pending with 1 installed leaves 2, and the
						// toast appends 2 to its message.
						list = new ArrayList<AppDetailInfo>();
						for (int i = 0; i < pendingApps.size(); i++) {
							list.add(pendingApps.get(i));
						}
						pendingApps = new ArrayList<AppDetailInfo>();
						for (int j = 0; j < list.size(); j++) {
							AppDetailInfo info = list.get(j);
							if (!InstalledAppScanner.isPackageInstalled(getActivity(),
									info.getPkgname())) {
								pendingApps.add(info);
							}
						}			
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						// 这里显示要下载的应用个数.
						if (pendingApps.size() != 0) {
							showToast(getString(R.string.start_download_apk)
									+ pendingApps.size());
							for (AppDetailInfo info : pendingApps) {
								downloadApk(info);
							}
						} else {
							showToast(getString(R.string.no_apk_download));
						}
						break;
					default:
						break;
				}
			}
		};
	}

	private Runnable loadDetailTask = new Runnable() {

		@Override
		public void run() {
		}
	};

	private View.OnKeyListener gridKeyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Only key-down events on the topic grid are handled, and pos is the index within the
			// current page (0 to 3).
			if (v != subjectGrid || event.getAction() != KeyEvent.ACTION_DOWN)
				return false;
			int pos = subjectGrid.getSelectedItemPosition();
			if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				// 当前如果是最后一个专题，向右时不变
				if (pageSize * (currentPage - 1) + pos + 1 == subjects.size()) {
					return true;
				}
				// (pos + 1) % 2 is 0 only for the right column (pos 1 and 3). On the last page the
				// key is consumed; otherwise the next page is shown and pos - 1 selects the left
				// column of the same row, so 3 becomes 2.
				if ((pos + 1) % columns == 0) {
					if (currentPage == pageCount) {
						return true;
					}
					changePage(false);
					pos = pos - (columns - 1);
					subjectGrid.setSelection(pos);
					return true;
				}
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				// Only the left column (pos 0 or 2) turns the page; anywhere else, returning false
				// lets GridView move the selection itself.
				if (pos % columns != 0) {
					return false;
				}
				if (currentPage == 0 || currentPage == 1) {
					return false;
				}
				// Goes to the previous page and selects the right column of the same row: pos 2
				// becomes 3.
				changePage(true);
				pos = pos + (columns - 1);
				subjectGrid.setSelection(pos);
				return true;
			}
			return false;
		}

	};

	private AdapterView.OnItemClickListener detailAppClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			AppInfo info;
			if (detailApps != null && detailApps.size() > position) {
				info = detailApps.get(position);
				openDetail(info);
			}
		}
	};

	private AdapterView.OnItemClickListener subjectClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// For example, page 3 and position 2 give 2 + 2 * 4 = 10. When the index is out of
			// range, selectedSubject keeps its previous value.
			int selectIndex = position + (currentPage - 1) * pageSize;
			if (subjects != null && subjects.size() > selectIndex) {
				selectedSubject = subjects.get(selectIndex);
			}
				if (selectedSubject != null) {
					new Thread(loadDetailTask).start();
				}
				// Focus moves to the download button, and then the topic grid is hidden.
				detailDownload.requestFocus();
				detailDownload.requestFocusFromTouch();
				showDetail(true);

		}
	};

	@SuppressLint("NewApi")
	private void downloadApk(AppDetailInfo info) {

		// Creates the AIAppStore folder under external storage if it is missing; the request below
		// writes into the public directory of the same name.
		File path = new File(Environment.getExternalStorageDirectory(), "AIAppStore");
		if (!path.exists() || !path.isDirectory()) {
			path.mkdirs();
		}
		// 校验
		boolean installed = InstalledAppScanner.isPackageInstalled(
				getActivity(), info.getPkgname());
		// Installed apps are skipped here as well, even after the message case has filtered them.
		if (installed) {
			// 该应用已安装，不许要下载
			return;
		}
		// Any file already at this URL's cache path is deleted before a new download starts.
		String apkPath = AppInstaller.getApkCachePath(info.getApk());
		File apk = new File(apkPath);
		if (apk.exists()) {
			apk.delete();
		}
		if (info.getApk() != null) {
			// The request is hidden from the Downloads app and from notifications, and it carries
			// a custom MIME type.
			DownloadManager.Request request=new DownloadManager.Request(Uri.parse(info.getApk()));
			request.setDestinationInExternalPublicDir("AIAppStore", AppInstaller.getFileName(info.getApk()));
			request.setVisibleInDownloadsUi(false);
			request.allowScanningByMediaScanner();
			request.setShowRunningNotification(false);
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
			request.setMimeType("application/cn.trinea.download.file");
			long downId = downloadManager.enqueue(request);
			// Preferences keep only one id, so each enqueue overwrites the last; every id also
			// goes into DownloadInfoStore with the app's name.
			PrefsUtil.putLong(getActivity(), "downloadId", downId);
			//加入缓存
			DownloadInfo downloadInfo=new DownloadInfo(downId,info.getApk());
			downloadInfo.setName(info.getName());
			DownloadInfoStore.getInstance().add(downloadInfo);
		}
	}

	@SuppressWarnings("unchecked")
	private List<AppSubject> pageSubjects() {
		// Page 2 spans indexes 4 to 7. Past the end, get throws, the exception is caught and that
		// slot is skipped, so with 6 topics page 2 holds 2. A null topic list gives an empty page.
		int begin = (currentPage - 1) * pageSize;
		int end = begin + pageSize;
		List<AppSubject> result = new ArrayList<AppSubject>();
		for (int i = begin; i < end; i++) {
			try {
				result.add(subjects.get(i));
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return result;
	}

	private void loadData() {
		// Takes the list held in AppSubjectCache and derives pageCount from it; onCreateView calls
		// this before initViews.
		subjects=AppSubjectCache.appSubjects;
		pageCount = countPages();
	}

	private void initViews(View v) {
		subjectGrid = (GridView) v.findViewById(R.id.subject_grid);
		pageIndicator = (PageIndicatorView) v
				.findViewById(R.id.subject_page_view);
		detailContainer = (LinearLayout) v
				.findViewById(R.id.subject_detail_container);
		subjectContainer = (FrameLayout) v.findViewById(R.id.subject_container);
		detailTitle = (TextView) v.findViewById(R.id.subject_detail_title);
		detailContent = (TextView) v.findViewById(R.id.subject_detail_content);
		detailDownload = (Button) v.findViewById(R.id.subject_detail_download);
		detailImage = (ImageView) v.findViewById(R.id.subject_detail_image);
		detailGrid = (GridView) v.findViewById(R.id.subject_detail_grid);
		detailGrid.setNumColumns(detailColumns);
		loadingBar = (ProgressBar) v.findViewById(R.id.subject_loading_text);
		// With no topics pageCount is 0, and the indicator is left unset.
		if (pageCount >= currentPage) {
			pageIndicator.setTotalPage(pageCount);
			pageIndicator.setCurrentPage(currentPage-1);
		}

		refreshSubjectGrid();

		subjectGrid.setOnItemClickListener(subjectClickListener);
		subjectGrid.setOnKeyListener(gridKeyListener);

		detailGrid.setOnItemClickListener(detailAppClickListener);
		detailDownload.setOnClickListener(downloadClickListener);
		detailDownload.setOnKeyListener(this);
		detailGrid.setOnKeyListener(this);
		
		// downloadApk uses this manager, so downloads can start only after the view has been
		// built.
		downloadManager=(DownloadManager)getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

	}

	private void showDetail(boolean show) {
		if (show) {
			subjectContainer.setVisibility(View.GONE);
			detailContainer.setVisibility(View.VISIBLE);
			// Assumes selectedSubject has been set by a topic click.
			detailTitle.setText(selectedSubject.getTitle());
			detailContent.setText(selectedSubject.getDesc());

			// 这里加载图片显示

			FinalBitmap.create(getActivity())
					.configLoadfailImage(R.drawable.pic_loading)
					.configLoadingImage(R.drawable.pic_loading)
					.display(detailImage, selectedSubject.getPic());

			// Empties and rebuilds the app grid so the previous topic's apps are not shown while
			// the new ones load.
			if (detailApps != null && detailApps.size() > 0) {
				detailApps.clear();
				refreshDetailGrid();
			}

		} else {
			detailContainer.setVisibility(View.GONE);
			subjectContainer.setVisibility(View.VISIBLE);
		}
	}

	private void showProgress() {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getResources().getString(R.string.loading));
		progressDialog.show();
	}

	private void showToast(String string) {
		// Uses a custom TextView as the toast's view, with 33sp text in the app's text colour.
		Toast toast = new Toast(getActivity());
		TextView view = new TextView(getActivity());
		view.setText(string);
		view.setTextSize(33);
		view.setTextColor(getResources().getColor(R.color.text_color));
		toast.setView(view);
		toast.show();

	}

	private void changePage(boolean up) {
		// up moves to the previous page. There is no bounds check here, because the key listener
		// tests the edges before calling this.
		currentPage = up ? currentPage - 1 : currentPage + 1;
		refreshSubjectGrid();
		pageIndicator.setCurrentPage(currentPage-1);
	}

	private void refreshDetailGrid() {
		// Builds a new adapter around detailApps each time, so later changes to that list show up
		// after this call.
		PageIndex.IndexAppAdapter adapter = new PageIndex.IndexAppAdapter(getActivity(), detailApps);
		detailGrid.setAdapter(adapter);
	}

	private void refreshSubjectGrid() {
		SubjectAdapter adapter = new SubjectAdapter(getActivity(),
				pageSubjects());
		subjectGrid.setAdapter(adapter);
	}

	private int countPages() {
		// Ceiling division: 9 topics at 4 per screen give 2 full pages plus a remainder of 1, so 3
		// pages; 8 topics give 2, and none give 0.
		int total = subjects != null ? subjects.size() : 0;
		int numPerScreen = columns * rows;
		int mod = total % (numPerScreen);
		total = total / numPerScreen;
		if (mod == 0) {
			return total;
		}
		return total + 1;
	}

	private void openDetail(AppInfo info){
		if(info!=null){
			// A null entry is ignored; otherwise the AppInfo is passed as a Parcelable extra under
			// this key.
			AppLauncher.launchActivityWithParcelable(getActivity(), AppDetailActivity.class, "com.moon.appstore.intent.param01", info);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.page_subject, null);
		// loadData runs first because initViews needs pageCount and the topic list.
		loadData();
		initViews(view);
		return view;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Registered on the download button and the detail grid. Back key-down hides the detail
		// panel, returns focus to the topic grid, and is consumed so the activity does not handle
		// it as well.
		if (KeyEvent.KEYCODE_BACK == keyCode
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			showDetail(false);
			subjectGrid.requestFocus();
			subjectGrid.requestFocusFromTouch();
			return true;
		}
		return false;
	}

	// 内部适配类-主页专题
	protected static class SubjectAdapter extends BaseAdapter {
		private List<AppSubject> subjects;
		private LayoutInflater inflater;

		public SubjectAdapter(Context context, List<AppSubject> subjects) {
			this.subjects = subjects;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return subjects.size();
		}

		@Override
		public Object getItem(int position) {
			return subjects.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SubjectHolder holder = null;
			View view = null;
			if (convertView == null) {
				holder = new SubjectHolder();
				view = inflater.inflate(R.layout.app_classify_item, null);
				holder.image = (ImageView) view
						.findViewById(R.id.app_item_imageview);
				view.setTag(holder);
			} else {
				holder = (SubjectHolder) convertView.getTag();
				view = convertView;
			}
			// Binding errors are printed, and the tile is still returned, showing whatever it was
			// last bound to.
			AppSubject subject = subjects.get(position);
			try {
				String pic = subject.getPic();
				if (holder.image != null) {
					ImageLoaderHelper.getInstance()
							.display(holder.image, pic, 50);
				}
				view.setBackgroundResource(R.drawable.bg_subject);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;

		}

		class SubjectHolder {
			ImageView image;
		}

	}
}
