package helper;

import android.content.Context;

import com.asappstore.noauth2.store.R;

import java.util.HashSet;
import java.util.Set;

/**
 * The account service's host names ("answers") and which of them have been tried: used directly,
 * or fetched through DNS. finished is set once an answer has worked, so later requests keep it.
 */
public class AnswerHelper {

    public static final String[] answers = {"acc-a.example", "acc-b.example", "acc-c.example"};
    public static Set<String> usedAnswers = new HashSet<>();
    public static Set<String> fetchedAnswers = new HashSet<>();
    public static String currentAnswer = "";
    public static boolean finished = false;

    static {
        // The setting store.port points the answers at this machine too (127.0.0.n on that port).
        String port = System.getProperty("store.port");
        if (port != null) {
            for (int i = 0; i < answers.length; i++) {
                answers[i] = "127.0.0." + (i + 1) + ":" + port;
            }
        }
    }

    /**
     * A text for an account service code; 101 means every answer has been spent.
     */
    public static String getMessage(Context context, int code) {
        switch (code) {
            case 101:
                return context.getString(R.string.account_no_server);
            case 104:
                return context.getString(R.string.account_login_fail);
            case 105:
                return context.getString(R.string.account_not_bound);
            case 231:
                return context.getString(R.string.account_session_expired);
            default:
                return context.getString(R.string.account_error, code);
        }
    }
}
