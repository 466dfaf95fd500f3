/*
 * Renders each BluetoothDevice in a list as a two-line entry of display name and address,
 * recycling row views through a ViewHolder stored in the view's tag. Devices whose name contains
 * "X8_1608" are shown under a fixed reader label plus the last three characters of the name.
 */
package com.alrilor.example.x8.hangzhou.citizencard.demo;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.List;

public class BlueToothAdapter extends ArrayAdapter<BluetoothDevice> {

	//定义上下文 
	private Context context;

	//列表项布局资源ID
	private int mResourceId;

	//布局加载器
	LayoutInflater inflater;

	public BlueToothAdapter(Context context, int resId,
			List<BluetoothDevice> list) {
		super(context, resId, list);
		this.mResourceId = resId;
		this.context = context;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		//定义View对象，用来显示单个选项
		View temp = null;

		//防止ListView滑动时重复加载视图 
		if (convertView == null) {
			// A fresh row is inflated only when the list has no recycled view to offer; the holder
			// lookup is done once here and stored in the tag, so later reuses skip findViewById.
			temp = View.inflate(context, mResourceId, null);
			ViewHolder holder = new ViewHolder();
			holder.name = (CheckedTextView) temp.findViewById(android.R.id.text1);
			temp.setTag(holder);
		} else {
			temp = convertView;
		}

		ViewHolder holder = (ViewHolder) temp.getTag();
		// Example: a name "X8_1608_A12" has length 11, so substring(8) gives "A12" and the row
		// reads "蓝牙读卡器_A12" above the address; other names are shown unchanged.
		if (getItem(position).getName().contains("X8_1608")) {
			holder.name.setText("蓝牙读卡器_"
					+ getItem(position)
							.getName()
							.substring(
									getItem(position).getName()
											.length() - 3)
					+ "\n"
					+ getItem(position).getAddress());
		} else {
			holder.name.setText(getItem(position).getName() + "\n"
					+ getItem(position).getAddress());
		}

		return temp;
	}

	static class ViewHolder {
		public TextView name;
	}
}
