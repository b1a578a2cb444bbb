package app.store;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

public class HighlightUtil {
	
	/**
	 * Only the first occurrence of part is coloured. part must occur in text, and colorResId is a
	 * resource id.
	 */
	public static SpannableStringBuilder highlight(Context context,String text,String part,int colorResId){
		SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(colorResId)),
        		text.indexOf(part),
        		text.indexOf(part)+part.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}

}
