/*
 * Keeps a single-choice dialog of Bluetooth devices in step with a map that callers fill, and
 * reports choices through IDialogCallback. Callers add devices to deviceMap, then call refresh,
 * which merges the map into deviceList (the adapter's backing list) and shows the dialog. Tapping
 * a row records it as currentDevice and reports it; the OK button reports whatever is recorded,
 * which may be null. initBleDeviceDialog or reset must run before showDialog or refresh, since
 * mDialog is null until then.
 */
package com.alrilor.example.x8.hangzhou.citizencard.demo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class DialogUtils {

	private static final String TAG = "DialogUtils";

	public Context mContext;
	public Dialog mDialog;
	public BlueToothAdapter mBlueToothAdapter = null;
	public HashMap<String, BluetoothDevice> deviceMap = null;
	public ArrayList<BluetoothDevice> deviceList = null;
	private IDialogCallback mCallback;
	private BluetoothDevice currentDevice = null;

	public DialogUtils(Context context, IDialogCallback callback) {
		this.mContext = context;
		deviceMap = new HashMap<String, BluetoothDevice>();
		deviceList = new ArrayList<BluetoothDevice>();
		// The adapter is backed directly by deviceList, so changes to the list appear once
		// notifyDataSetChanged is called.
		mBlueToothAdapter = new BlueToothAdapter(mContext,
				android.R.layout.select_dialog_singlechoice, deviceList);
		mCallback = callback;
	}

	/**
	 * Only this getter is synchronized, and it returns the live map rather than a copy.
	 */
	public synchronized HashMap<String, BluetoothDevice> getDeviceMap() {
		return deviceMap;
	}

	public void reset() {
		currentDevice = null;
		deviceMap.clear();
		deviceList.clear();
		if (mDialog != null) {
			if (mDialog.isShowing())
				mDialog.dismiss();
		}
		// The dialog is rebuilt so the next one opens with no row checked and currentDevice null.
		initBleDeviceDialog();
	}

	/**
	 * 创建蓝牙选择Dialog
	 */
	public void initBleDeviceDialog() {
		mDialog = new AlertDialog.Builder(mContext)
				.setTitle("请选择蓝牙读卡器")
				// 蓝牙设备列表
				.setSingleChoiceItems(mBlueToothAdapter, -1,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// which indexes deviceList, which is the same list the adapter
								// draws, so positions match.
								currentDevice = deviceList.get(which);
								mCallback.onItemSelected(currentDevice);
							}
						}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mCallback.onPositive(currentDevice);
								dialog.dismiss();
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mCallback.onCancel();
						dialog.dismiss();
					}
				})
				.create();
		// The list is synchronised with the map before the dialog is first shown.
		notifyDataChange();
		mDialog.setCanceledOnTouchOutside(true);
	}

	/**
	 * 刷新设备列表并显示对话框
	 */
	public void refresh() {
		notifyDataChange();
		showDialog();
	}

	public void notifyDataChange() {
		if (deviceMap == null || mBlueToothAdapter == null
				|| deviceList == null) {
			return;
		}

		Set<String> addr = deviceMap.keySet();
		String[] addresses = addr.toArray(new String[0]);
		for (String key : addresses) {
			String name = deviceMap.get(key).getName();
			String address = deviceMap.get(key).getAddress();
			BluetoothDevice bluetoothDevice = deviceMap.get(key);
			// Devices with a null name or address are skipped, which also keeps BlueToothAdapter
			// from calling contains on a null name.
			if (name != null && address != null && bluetoothDevice != null) {
				// Entries are matched by address: a match is replaced in place and keeps its
				// position, and anything else is appended. Example: list [A, B] with map {B', C},
				// where B' shares B's address, gives [A, B', C]. Entries removed from the map stay
				// in the list until reset clears it.
				int sequence = findBluetoothDevice(address, deviceList);
				if (sequence < 0) {
					deviceList.add(bluetoothDevice);
				} else {
					deviceList.set(sequence, bluetoothDevice);
				}
			}
		}
		mBlueToothAdapter.notifyDataSetChanged();
	}

	/**
	 * @param address
	 * @param arrayList
	 * @return 查找相同地址的BluetoothDevice在arrayList中的位置
	 */
	private int findBluetoothDevice(String address,
			ArrayList<BluetoothDevice> arrayList) {
		// Returns -1 when no entry has the address; otherwise it returns the first matching index.
		int serialNumber = -1;
		for (int i = 0; i < arrayList.size(); i++) {
			String tempAddress = arrayList.get(i).getAddress();
			if (tempAddress.equals(address)) {
				serialNumber = i;
				break;
			}
		}
		return serialNumber;
	}

	public void showDialog() {
		if (!mDialog.isShowing()) {
			mDialog.show();
		}
	}

	public interface IDialogCallback {
		void onItemSelected(BluetoothDevice device);
		void onPositive(BluetoothDevice device);
		void onCancel();
	}
}
