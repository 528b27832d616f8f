/*
 * SimpleAdapter for the home grid that can also tint each cell's text. After setmColors, getView
 * lets SimpleAdapter bind the cell, then applies the colour resource at that position to every
 * TextView among the bound ids.
 */
package com.vallevan.layout.fpyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * 首页九宫格：图片、标题、说明，文字颜色按项设置
 */
public class IndexGridAdapter extends SimpleAdapter {
	private Context mContext;
	/**
	 * The bound view ids, kept so getView can find the text views to tint.
	 */
	private int[] mTo;
	private int[] mColors;

	public IndexGridAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		mContext = context;
		mTo = to;
	}

	/** 每项文字的颜色资源 */
	public void setmColors(int[] colors) {
		mColors = colors;
		// Redraws cells already on screen with the new colours.
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Positions with no colour entry are left as SimpleAdapter bound them; e.g. nine cells
		// with six colours tint cells 0 to 5.
		if (mColors != null && position < mColors.length) {
			int color = mContext.getResources().getColor(mColors[position]);
			for (int id : mTo) {
				View v = view.findViewById(id);
				// Ids bound to non-text views, such as the image, are skipped.
				if (v instanceof TextView) {
					((TextView) v).setTextColor(color);
				}
			}
		}
		return view;
	}
}
