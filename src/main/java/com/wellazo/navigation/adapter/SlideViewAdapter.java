/*
 * Lists car numbers, marking the one that matches the car number held by LocationApplication with
 * a visible image, and offers a delete control per row. Taps on that control are forwarded with
 * the row position to the OnRemoveListener given to setRemoveListener. The adapter itself never
 * changes carList, so removal is left to the listener. Rows are recycled through a Viewlayout held
 * in the view tag.
 */
package com.wellazo.navigation.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellazo.navigation.R;
import com.wellazo.navigation.application.LocationApplication;
import com.wellazo.navigation.data.CarNumPO;

import java.util.List;

public class SlideViewAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater layoutInflr;
	private List<CarNumPO> carList;
	private OnRemoveListener mRemoveListener;
	private int itemtype = 1;
	private LocationApplication agentApp;

	public SlideViewAdapter(Context mContext, List<CarNumPO> carList) {
		this.mContext = mContext;
		layoutInflr = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.carList = carList;
		agentApp = (LocationApplication) this.mContext.getApplicationContext();
	}

	public int getItemtype() {
		return itemtype;
	}

	public void setItemtype(int itemtype) {
		this.itemtype = itemtype;
	}

	public void setRemoveListener(OnRemoveListener removeListener) {
		mRemoveListener = removeListener;
	}

	@Override
	public int getCount() {
		return carList.size();
	}

	@Override
	public Object getItem(int position) {
		return carList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Viewlayout icom_view;
		if (convertView == null) {
			icom_view = new Viewlayout();
			convertView = layoutInflr.inflate(R.layout.item_product_listview, null);
			icom_view.mDelete = (TextView) convertView.findViewById(R.id.tvDelete);
			icom_view.tv_carnum = (TextView) convertView.findViewById(R.id.tv_carnum);
			icom_view.image = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(icom_view);
		} else {
			icom_view = (Viewlayout) convertView.getTag();
		}
		// For a stored number "A123", only rows whose car number equals "A123" show the image.
		// Other rows use INVISIBLE, which keeps the image's space in the layout. A stored value of
		// null throws NullPointerException here.
		if (agentApp.getCarnum().equals(carList.get(position).getCarnum())) {
			icom_view.tv_carnum.setText(carList.get(position).getCarnum());
			icom_view.image.setVisibility(View.VISIBLE);
		} else {
			icom_view.tv_carnum.setText(carList.get(position).getCarnum());
			icom_view.image.setVisibility(View.INVISIBLE);
		}
		// The listener is attached again on every bind because a recycled row may now stand for a
		// different position; with no listener set the tap does nothing.
		icom_view.mDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mRemoveListener != null) {
					mRemoveListener.onRemoveItem(position);
				}
			}
		});

		return convertView;
	}

	class Viewlayout {
		private TextView mDelete;
		private TextView tv_carnum;
		private ImageView image;
	}

	public interface OnRemoveListener {
		void onRemoveItem(int position);
	}

}
