/*
 * Builds the ordered tab list for the main screen, each entry pairing a title string, an icon and
 * a new fragment. The classify tab is added only when AppContext.isSpecialStore is false, so the
 * result depends on AppContext.init having run first.
 */
package app.store;

import android.support.v4.app.Fragment;

import com.asappstore.noauth2.store.R;
import com.evrirel.stroe.ui.PageClassify;
import com.evrirel.stroe.ui.PageIndex;
import com.evrirel.stroe.ui.PageManage;
import com.evrirel.stroe.ui.PageSearch;

import java.util.ArrayList;
import java.util.List;

public class TabFactory {

    public static List<TabItem> createTabs() {
        List<TabItem> lstTabItem = new ArrayList<TabItem>();
        // Each call creates fresh fragment instances.
        TabItem mainItem = new TabItem(
                0, R.string.index,
                R.drawable.icon_home, new PageIndex());
        lstTabItem.add(mainItem);
        if (!AppContext.isSpecialStore) {
            TabItem classifyItem = new TabItem(1,
                    R.string.classify, R.drawable.icon_classify,
                    new PageClassify());
            lstTabItem.add(classifyItem);
        }

        // TabItem does not keep the tag values 0, 1, 3 and 4. A tab's position comes from add
        // order, so without classify the search tab sits at index 1.
        TabItem search = new TabItem(3,
                R.string.search, R.drawable.icon_seach, new PageSearch());
        lstTabItem.add(search);
        TabItem manage = new TabItem(4,
                R.string.manage, R.drawable.icon_manage, new PageManage());
        lstTabItem.add(manage);

        return lstTabItem;
    }

    public static class TabItem {
        private int titleResId;
        private int iconResId;
        private Fragment fragment;

        /**
         * tag is accepted but not stored; only the title, icon and fragment can be read back.
         */
        public TabItem(int tag, int titleResId, int iconResId, Fragment fragment) {
            this.titleResId = titleResId;
            this.iconResId = iconResId;
            this.fragment = fragment;
        }

        public Fragment getFragment() {
            return fragment;
        }

        public int getIconResId() {
            return iconResId;
        }

        public int getTitleResId() {
            return titleResId;
        }

    }
}
