/*
 * Fills a list with one row per element of records, and each element must be a LocationData or the
 * cast in getView throws. Its date, total, sent and not-sent values fill the four text views of a
 * locationdataitem row. Rows are recycled: the ViewHolder kept as a view's tag saves the id
 * lookups, which happen only when a row is first inflated.
 */
package com.selrania.gpstrackergtsfree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * @file LocationAdapter.java
 * @ingroup Tracking
 * @defgroup TrackingView
 * @brief Tracking locations list view
 */

/**
 * @class LocationAdapter
 * @ingroup TrackingView
 * @brief Tracking locations list view adapter
 */
public class LocationAdapter extends BaseAdapter
{
	/**
	 * Holds the caller's own list, not a copy, so later changes to it appear once the adapter is
	 * told the data changed.
	 */
	private ArrayList records;
	private LayoutInflater inflater;

	public LocationAdapter(Context context, ArrayList records) 
	{
		this.records = records;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() 
	{
		return records.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, so ids shift whenever items are inserted or removed
		// before a row.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;
		//Inflate single layout items
		if (convertView == null) 
		{
			convertView = inflater.inflate(R.layout.locationdataitem, null);
			holder = new ViewHolder();
			holder.dateView = (TextView) convertView.findViewById(R.id.Date);
			holder.totalView = (TextView) convertView.findViewById(R.id.Total);
			holder.sentView = (TextView) convertView.findViewById(R.id.Sent);
			holder.notSentView = (TextView) convertView.findViewById(R.id.Notsent);
			convertView.setTag(holder);
		} 
		else {
			// Reuse the existing holder
			holder = (ViewHolder) convertView.getTag();
		}
		//Set data to row
		holder.dateView.setText(((LocationData) records.get(position)).getDate()); 
		holder.totalView.setText(((LocationData) records.get(position)).getTotal()); 
		holder.sentView.setText(((LocationData) records.get(position)).getSent()); 
		holder.notSentView.setText(((LocationData) records.get(position)).getNotSent()); 
		return convertView;
	}

	static class ViewHolder
	{
		TextView dateView;
		TextView totalView;
		TextView sentView;
		TextView notSentView;
	}
}
