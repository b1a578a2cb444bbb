/*
 * Shows up to three ad images stacked in one container, with one visible at a time. The visible
 * image changes every 5 s once setAds runs, and also on left or right DPAD presses. A Timer task
 * on a background thread only posts message 4097, and slideHandler does the switch on the thread
 * that created the view. slideCounter moves with each step; taken modulo adCount, it picks the ad
 * a click opens, and ads of type "1" open an app detail screen.
 */
package com.evrirel.stroe.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.asappstore.noauth2.store.R;
import com.evrirel.stroe.model.IndexAd;
import com.evrirel.stroe.ui.AppDetailActivity;

import app.store.AppLauncher;
import app.store.ImageLoaderHelper;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 首页广告滚动条
 * 
 */
@SuppressLint("NewApi")
public class IndexAdView extends RelativeLayout implements
		View.OnFocusChangeListener, View.OnKeyListener {

	private ImageView firstImage;
	private ImageView secondImage;
	private ImageView thirdImage;
	private RelativeLayout imageContainer;

	private ImageView currentImage;
	private Context context;
	private List<IndexAd> ads;
	/**
	 * Stays 3 whatever the list size; the click handler's size check covers shorter lists.
	 */
	private int adCount = 3;
	/**
	 * Starts high so that left presses, which decrement it, keep it non-negative for 9999 steps;
	 * 9999 % 3 = 0, so a click before any step opens ads[0].
	 */
	private int slideCounter = 9999;

	private Timer timer = new Timer();

	/**
	 * Runs on the Timer thread, which must not touch views, so it only posts to the handler.
	 */
	private TimerTask autoSlideTask = new TimerTask() {

		@Override
		public void run() {
			slideHandler.sendEmptyMessage(4097);
		}

	};

	private Handler slideHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 4097) {
				slideCounter++;
				// Same cycle as a right press: from third to second, to first, then back to third.
				if (currentImage == firstImage) {
					showImage(thirdImage, firstImage);
				} else if (currentImage == secondImage) {
					showImage(firstImage, secondImage);
				} else if (currentImage == thirdImage) {
					showImage(secondImage, thirdImage);
				}
			}
		}

	};

	private OnClickListener itemClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			int index = slideCounter % adCount;
			if (ads != null && ads.size() > index) {
				IndexAd ad = ads.get(index);
				if ("1".equals(ad.getType())) {
					// openAppDetail casts the context to Activity; any exception, such as a failed
					// cast, is printed and the click is ignored.
					try {
						openAppDetail(ad.getLinkid());
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if ("2".equals(ad.getType())) {
				}
			}
		}
	};

	private void openAppDetail(String appid) {
		if (appid != null) {
			AppLauncher.launchActivityWithSerializable((Activity) getContext(),
					AppDetailActivity.class, "com.moon.appstore.intent.param01",
					appid);
		}
	}

	public IndexAdView(Context context) {
		this(context, null);
	}

	public IndexAdView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public IndexAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		View adView = LayoutInflater.from(context).inflate(
				R.layout.index_ad_view, this);
		firstImage = (ImageView) adView.findViewById(R.id.image01);
		thirdImage = (ImageView) adView.findViewById(R.id.image03);
		secondImage = (ImageView) adView.findViewById(R.id.image02);
		imageContainer = (RelativeLayout) adView
				.findViewById(R.id.image_container);
		imageContainer.setOnClickListener(itemClickListener);
		// The third image counts as shown at the start, so the first auto step shows the second
		// image.
		currentImage = thirdImage;
		imageContainer.setBackgroundResource(R.drawable.bg_index_ad);
		// Focus lets the container receive the DPAD keys that onKey handles.
		imageContainer.setFocusable(true);
		imageContainer.setFocusableInTouchMode(true);
		imageContainer.setOnKeyListener(this);
	}

	private void showImage(ImageView toShow, ImageView hide) {
		toShow.setVisibility(View.VISIBLE);
		hide.setVisibility(View.INVISIBLE);
		currentImage = toShow;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			// Left runs the cycle the other way, first to second to third to first, and returns
			// true to consume the key. Right returns false, so that key still reaches other
			// handlers.
			if (currentImage == firstImage) {
				showImage(secondImage, firstImage);
			} else if (currentImage == secondImage) {
				showImage(thirdImage, secondImage);
			} else if (currentImage == thirdImage) {
				showImage(firstImage, thirdImage);
			}
			slideCounter--;
			return true;
		} else if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			slideCounter++;
			if (currentImage == firstImage) {
				showImage(thirdImage, firstImage);
			} else if (currentImage == secondImage) {
				showImage(firstImage, secondImage);
			} else if (currentImage == thirdImage) {
				showImage(secondImage, thirdImage);
			}
		}
		return false;
	}

	/**
	 * ads must not be null. Call at most once per instance, before the view is removed: a
	 * TimerTask can be scheduled only once, and a second call, or one after the timer was
	 * cancelled, throws IllegalStateException. Auto-slide starts after 5 s and repeats every 5 s.
	 */
	public void setAds(List<IndexAd> ads) {
		this.ads = ads;
		if (ads.size() >= 0) {
			if (ads.size() == 1) {
				// Null entries are skipped, and ads after the third are not loaded into any image.
				if (ads.get(0) != null) {
					ImageLoaderHelper.getInstance().display(firstImage,
							ads.get(0).getLogo(), 50);
				}
			} else if (ads.size() == 2) {
				if (ads.get(0) != null) {
					ImageLoaderHelper.getInstance().display(firstImage,
							ads.get(0).getLogo(), 50);
				}
				if (ads.get(1) != null) {
					ImageLoaderHelper.getInstance().display(secondImage,
							ads.get(1).getLogo(), 50);
				}
			} else if (ads.size() >= 3) {
				if (ads.get(0) != null) {
					ImageLoaderHelper.getInstance().display(firstImage,
							ads.get(0).getLogo(), 50);
				}
				if (ads.get(1) != null) {
					ImageLoaderHelper.getInstance().display(secondImage,
							ads.get(1).getLogo(), 50);
				}
				if (ads.get(2) != null) {
					ImageLoaderHelper.getInstance().display(thirdImage,
							ads.get(2).getLogo(), 50);
				}
			}
		}
		timer.schedule(autoSlideTask, 5000, 5000);
	}

	/**
	 * The auto-slide timer ends with the view, so its thread no longer posts to the handler.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		timer.cancel();
	}

}
