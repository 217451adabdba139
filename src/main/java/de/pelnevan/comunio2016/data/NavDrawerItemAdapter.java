/*
 * Binds a list of NavDrawerItem to drawer rows inflated from navdraweritem. Each row shows the
 * item's text and icon and takes the item's id as its view id, and getItemId returns that same id.
 * A row gets the highlight color when its position equals State.currentNavDrawerSelectionPos, so
 * rows pick up a new selection only when they are bound again.
 */
package de.pelnevan.comunio2016.data;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.pelnevan.comunio2016.R;
import de.pelnevan.comunio2016.State;

import java.util.List;

public class NavDrawerItemAdapter extends BaseAdapter {
	private Activity activity = null;
	List<NavDrawerItem> data;
	/**
	 * Static, so each new adapter's constructor replaces it for all instances.
	 */
	private static LayoutInflater inflater = null;

	public NavDrawerItemAdapter(Activity parent, List<NavDrawerItem> objects) {
		activity = parent;
		data = objects;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return data.get(position).id;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.navdraweritem, null);
		}
		// mark as selected
		if (position == State.currentNavDrawerSelectionPos) {
			vi.setBackgroundColor(activity.getResources().getColor(R.color.menuselectgreen));
		} else {
			vi.setBackgroundColor(activity.getResources().getColor(R.color.menubackgroundgreen));
		}

		TextView text = (TextView) vi.findViewById(R.id.itemtext); // title
		ImageView image = (ImageView) vi.findViewById(R.id.itemimage); // icon
		// Setting the relative values
		text.setText(data.get(position).text);
		// An imgId of -1 clears the icon; otherwise a recycled row would keep the previous item's
		// icon.
		if (data.get(position).imgId != -1)
			image.setImageResource(data.get(position).imgId);
		else
			image.setImageDrawable(null);
		vi.setId(data.get(position).id);
		return vi;
	}

}
