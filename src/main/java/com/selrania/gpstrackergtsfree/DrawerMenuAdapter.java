package com.selrania.gpstrackergtsfree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the navigation drawer: the header at position 0, then one icon and title row per item.
 */
public class DrawerMenuAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private int headerTitleId;
	private final ArrayList<DrawerMenuItem> items = new ArrayList<DrawerMenuItem>();

	public DrawerMenuAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void addHeader(int titleRes) {
		headerTitleId = titleRes;
	}

	public void addItem(DrawerMenuItem item) {
		items.add(item);
	}

	@Override
	public int getCount() {
		return items.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position == 0 ? null : items.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Rows are few, so each is inflated anew rather than recycled across the two row kinds.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			TextView header = (TextView) inflater.inflate(R.layout.drawer_header, parent, false);
			header.setText(headerTitleId);
			return header;
		}
		DrawerMenuItem item = items.get(position - 1);
		View row = inflater.inflate(R.layout.drawer_item, parent, false);
		((ImageView) row.findViewById(R.id.drawerIcon)).setImageResource(item.iconId);
		((TextView) row.findViewById(R.id.drawerTitle)).setText(item.titleId);
		return row;
	}
}
