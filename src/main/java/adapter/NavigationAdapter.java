/*
 * Fills a list view with one row per tab, showing the tab's icon and title from resource ids. The
 * row at the position passed in as selected gets the click colour and every other row gets the
 * plain text colour. No setter is shown for selected, so it stays fixed after construction and a
 * different highlight needs a new adapter.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.asappstore.noauth2.store.R;

import app.store.TabFactory;

import java.util.List;

/**
 * The tab row of MainActivity: each tab's icon and title, the selected tab's title in the click
 * colour.
 */
public class NavigationAdapter extends BaseAdapter {

	private List<TabFactory.TabItem> tabs;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Position of the highlighted row; a value outside 0..size-1 leaves every row in the plain
	 * colour.
	 */
	private int selected;

	public NavigationAdapter(Context ctx, List<TabFactory.TabItem> tabs, int selected) {
		this.tabs = tabs;
		this.inflater = LayoutInflater.from(ctx);
		this.context = ctx;
		this.selected = selected;
	}

	@Override
	public int getCount() {
		return tabs.size();
	}

	@Override
	public Object getItem(int position) {
		return tabs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its old tab's views, so the icon, title and colour are all set
		// again below on every call.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.app_item, null);
		}
		TabFactory.TabItem tab = tabs.get(position);
		((ImageView) convertView.findViewById(R.id.app_item_imageview)).setImageResource(tab.getIconResId());
		TextView titleView = (TextView) convertView.findViewById(R.id.app_item_name);
		titleView.setText(tab.getTitleResId());
		// Both branches set a colour, so a reused row that was highlighted before loses the click
		// colour when it shows another tab.
		titleView.setTextColor(context.getResources().getColor(
				position == selected ? R.color.btn_click_color : R.color.text_color));
		return convertView;
	}
}
