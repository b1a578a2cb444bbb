/*
 * Shows installed apps in a list view, one row per SysApp, with the icon drawable the app carries
 * and its name, on the same row layout the other adapters use. Positions double as item ids, so an
 * id changes whenever the list's order or size changes.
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
import com.evrirel.stroe.model.SysApp;

import java.util.List;

/**
 * Installed apps of PageManage: the icon the system gives and the app name.
 */
public class SysAppAdapter extends BaseAdapter {

	private List<SysApp> apps;
	private LayoutInflater inflater;

	public SysAppAdapter(Context ctx, List<SysApp> apps) {
		this.apps = apps;
		this.inflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public Object getItem(int position) {
		return apps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated only when the list has none to recycle; both views are filled
		// again on every call, so no earlier app's icon or name stays.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.app_item, null);
		}
		SysApp app = apps.get(position);
		((ImageView) convertView.findViewById(R.id.app_item_imageview)).setImageDrawable(app.getIcon());
		((TextView) convertView.findViewById(R.id.app_item_name)).setText(app.getAppName());
		return convertView;
	}
}
