/*
 * A lazily created singleton that shows remote images in ImageViews through the shared
 * ImageLoader, using one placeholder for the loading, empty and failed cases, plus memory and disk
 * caching.
 */
package app.store;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.asappstore.noauth2.store.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class ImageLoaderHelper {
	
	private static ImageLoaderHelper instance = null;
	/**
	 * Shared by every display call; each call sets its own rounding on it before building, so the
	 * options carry the latest call's radius.
	 */
	private static DisplayImageOptions.Builder optionsBuilder =
			new DisplayImageOptions.Builder()
	        .showImageOnLoading(R.drawable.pic_loading_icon)
	        .showImageForEmptyUri(R.drawable.pic_loading_icon)
	        .showImageOnFail(R.drawable.pic_loading_icon)
	        .cacheInMemory(true)
	        .cacheOnDisk(true)
	        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).bitmapConfig(Bitmap.Config.RGB_565);

	public static synchronized ImageLoaderHelper getInstance() {
		if (instance == null) {
			instance = new ImageLoaderHelper();
		}
		return instance;        
	}

	private ImageLoaderHelper() {        
		AppLog.getInstance();
	}    

	public void display(ImageView imageView, String url, int round) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		// A radius of 0 means the default of 50, so square corners can't be requested.
		if (round == 0) {
			round = 50;
		}
		optionsBuilder.displayer(new RoundedBitmapDisplayer(round));
		ImageLoader.getInstance().displayImage(url, imageView, optionsBuilder.build());     
	}
}
