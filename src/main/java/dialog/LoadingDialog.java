package dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * A spinner shown while the account service works; messageId is a string shown as its title, or
 * -1 for none.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, int messageId) {
        super(context);
        setContentView(new ProgressBar(context));
        setCancelable(false);
        if (messageId != -1) {
            setTitle(messageId);
        }
    }
}
