/*
 * Feeds a ListView with health centers. Each row shows an image loaded from the local path in
 * mIcon, the center's name, its address and its share text. Rows are recycled through a ViewHolder
 * kept in each view's tag, and setData replaces the backing list.
 */
package com.melrolia.smartbracelet.entity;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallania.WMe2.R;

import java.io.File;
import java.util.List;

public class HealthCenterListViewAdapter extends BaseAdapter {
	private List<HealthCenterInfo> healthCenterInfos;
	private LayoutInflater mInflator;
	/**
	 * This is a single shared field that is reassigned on every getView call. It holds the holder
	 * of whichever row is being bound, not state for any particular row.
	 */
	private ViewHolder viewHolder;
	/**
	 * The context must be an Activity, because the layout inflater is obtained by casting the
	 * context.
	 */
	public HealthCenterListViewAdapter(Context context, List<HealthCenterInfo> infos) {
		this.healthCenterInfos = infos;
		mInflator = ((Activity) context).getLayoutInflater();
	}
	
	public void setData(List<HealthCenterInfo> datas) {
		// A null list is ignored and the previous data stays in place.
		if (datas != null) {
			healthCenterInfos = datas;
		}
	}
	
	@Override
	public int getCount() {
		 return healthCenterInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return healthCenterInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated and its child views are looked up once. A recycled row reuses the
		// holder stored in its tag, which avoids repeated findViewById calls.
		if (convertView == null) {
			convertView = mInflator.inflate(R.layout.health_center_list_item_layout, null);
			viewHolder = new ViewHolder();
			viewHolder.centerImage = (ImageView) convertView.findViewById(R.id.center_imageview);
			viewHolder.title_TextView = (TextView) convertView.findViewById(R.id.title_TextView);
			viewHolder.subtitle_TextView = (TextView) convertView.findViewById(R.id.subtitle_TextView);
			viewHolder.inShare_TextView = (TextView) convertView.findViewById(R.id.inShare_TextView);
			viewHolder.next_imageview = (ImageView) convertView.findViewById(R.id.next_imageview);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		HealthCenterInfo info = healthCenterInfos.get(position);
		// The image is set only when mIcon is non-empty and names an existing file. Otherwise it
		// is cleared, so a recycled row does not keep the previous center's picture.
		if (!TextUtils.isEmpty(info.mIcon)) {
			File file = new File(info.mIcon);
			if (file.exists()) 
				viewHolder.centerImage.setImageURI(Uri.parse(info.mIcon));
			else
				viewHolder.centerImage.setImageURI(null);
		} else
			viewHolder.centerImage.setImageURI(null);
		
		viewHolder.title_TextView.setText(info.mName);
		viewHolder.subtitle_TextView.setText(info.mAddress);
		viewHolder.inShare_TextView.setText(info.mIsShare);
		return convertView;
	}
	
	class ViewHolder{
		ImageView centerImage, next_imageview;
		TextView title_TextView, subtitle_TextView, inShare_TextView;
	}
}
