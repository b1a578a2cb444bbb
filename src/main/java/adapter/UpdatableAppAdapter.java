/*
 * Lists store apps in a list view, with each row's icon fetched by the shared image loader from
 * the app's icon URL and its name as text. Rows are recycled, and the list is kept by reference,
 * so a caller that changes it has to tell the adapter before the view shows the change.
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
import com.evrirel.stroe.model.AppInfo;

import app.store.ImageLoaderHelper;

import java.util.List;

/**
 * Store apps with a newer version than the installed one: icon from its URL and the app name.
 */
public class UpdatableAppAdapter extends BaseAdapter {

	private List<AppInfo> apps;
	private LayoutInflater inflater;

	public UpdatableAppAdapter(Context ctx, List<AppInfo> apps) {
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
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.app_item, null);
		}
		AppInfo app = apps.get(position);
		// The loader is asked again on every bind, so a recycled row is given the icon of its new
		// position and not the one it showed before.
		ImageLoaderHelper.getInstance().display(
				(ImageView) convertView.findViewById(R.id.app_item_imageview), app.getIconurl(), 50);
		((TextView) convertView.findViewById(R.id.app_item_name)).setText(app.getName());
		return convertView;
	}
}
