/* Stand-in for afinal's FinalBitmap (not served by any registry): loads an image URL into an ImageView through Universal Image Loader. */
package net.tsz.afinal;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class FinalBitmap {

    private int loadingRes;
    private int failRes;

    /**
     * Ignores the context and makes a new instance per call; afinal shares one instance built from
     * it.
     */
    public static FinalBitmap create(Context context) {
        return new FinalBitmap();
    }

    public FinalBitmap configLoadingImage(int resId) {
        loadingRes = resId;
        return this;
    }

    public FinalBitmap configLoadfailImage(int resId) {
        failRes = resId;
        return this;
    }

    public void display(ImageView imageView, String uri) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(loadingRes)
                .showImageOnFail(failRes)
                .showImageForEmptyUri(failRes)
                .build();
        ImageLoader.getInstance().displayImage(uri, imageView, options);
    }
}
