package res;

import com.asappstore.noauth2.store.R;

/** Attribute set read by EasyRoundImageView: radius, then bottom-left, top-left, bottom-right, top-right. */
public class Styleable {
    public static final int[] EasyRoundImageView = R.styleable.EasyRoundImageView;
}
