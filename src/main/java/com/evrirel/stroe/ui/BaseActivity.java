package com.evrirel.stroe.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.evrirel.stroe.model.DownloadInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registers each screen on the EventBus while it exists, so the @Subscribe methods of the screens
 * receive AppStatus and DownloadInfo events.
 */
public class BaseActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * Download events; screens that follow downloads override this.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(DownloadInfo downloadInfo) {
	}
}
