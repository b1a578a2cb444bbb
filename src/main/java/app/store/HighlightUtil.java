package app.store;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

public class HighlightUtil {
	
	/**
	 * Only the first occurrence of string is coloured. string must occur in text, and color is a
	 * resource id.
	 */
	public static SpannableStringBuilder highlight(Context context,String text,String string,int color){
		SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(color)),
        		text.indexOf(string),
        		text.indexOf(string)+string.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}

}
