/*
 * Exposes fingerprint checks to a hybrid web view: isSupport only reports whether the device can
 * authenticate, while identify shows a modal progress dialog and starts a FingerprintManager
 * authentication whose outcome arrives later in FingerPrintCallback. Both entry points first run
 * validateFeature, which answers the error callback with the reason and stops the call. The
 * dialog, the cancel signal and cancelFlag are shared instance state: the dialog button sets the
 * flag before cancelling so the resulting cancel error can be reported as a user cancel.
 * callbackSuccess and callbackError dismiss any open dialog before answering the web side, and
 * clean cancels a pending authentication.
 */
package com.pelronor.module.fingerprint;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Log;
import android.widget.Toast;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.util.Collections;

/**
 * 手机指纹模块<br/><br/>
 */
public class FingerPrintModule extends MDModule {
	
	/** 加载圈*/
	private ProgressDialog progressDialog = null;
	/** 取消标识*/
	private boolean cancelFlag = false;
	/** 取消信号*/
	private CancellationSignal cancellationSignal = null;
	/** Android 6.0及以上的系统服务*/
	private final FingerprintManager fingerprintManager;
	
	public FingerPrintModule(Context context, MDWebview view) {
		super(context, view);
		
		// FingerprintManager exists only from API 23; on older systems the field stays null, and
		// validateFeature treats null as unsupported, so later code never uses the manager without
		// that check.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			fingerprintManager = null;
		} else {
			fingerprintManager = mContext.getSystemService(FingerprintManager.class);
		}
	}
	
	@Override
	public void clean() {
		// 取消指纹验证
		if(cancellationSignal != null) {
			// cancelFlag is not set here, so a cancel error reported after this goes to the
			// generic "系统异常" error branch rather than the status "0" answer.
			cancellationSignal.cancel();
			cancellationSignal = null;
		}
	}
	
	/**
	 * 【isSupport】 异步<br/>
	 * 
	 * 当前手机是否支持指纹验证<br/><br/>
	 * 
	 * 无
	 * 
	 * @param param 不传
	 * @param callback
	 *            <ul>
	 *              <li>成功：{}</li>
	 *              <li>失败：{"message": "当前手机不支持指纹验证"}</li>
	 *            </ul>
	 */
	public void isSupport(String param, String callback) {
		
		// Runtime failures from system calls, such as the package manager or fingerprint queries,
		// are turned into the generic error message instead of propagating to the bridge.
		try {
			// 校验
			if (!validateFeature(callback)) {
				return;
			}
			
			// 支持指纹识别
			callbackSuccess(callback, Collections.emptyMap());
		} catch (RuntimeException e) {
			Log.e(TAG, "isSupport: 程序执行错误", e);
			callbackError(callback, ERROR_MESSAGE_EXCEPTION);
		}
	}
	
	/**
	 * 【identify】 异步<br/>
	 * 
	 * 指纹验证<br/><br/>
	 * 
	 * 无
	 * 
	 * @param param 不传
	 * @param callback
	 * 		<ul>
	 *			<li>成功：{"status": "0"} 0 用户取消验证、1 验证成功</li>
	 *			<li>失败：{"message": "手机系统不支持指纹验证（需Android 6.0以上系统支持）"}</li>
	 *			<li>失败：{"message": "当前手机未录入过用户指纹"}</li>
	 *			<li>失败：{"message": "当前手机不支持指纹验证"}</li>
	 *			<li>失败：{"message": "失败次数过多，请稍后重试"}</li>
	 *			<li>失败：{"message": "指纹验证操作超时，请稍后重试"}</li>
	 *			<li>失败：{"message": "系统异常，磁盘空间不足"}</li>
	 *			<li>失败：{"message": "指纹设备连接失败，请稍后重试"}</li>
	 *			<li>失败：{"message": "系统异常，" + 系统错误信息}</li>
	 *			<li>失败：{"message": "程序执行错误！"}</li>
	 *		</ul>
	 */
	public void identify(String param, final String callback) {
		
		try {
			// 校验
			if (!validateFeature(callback)) {
				return;
			}

			// A fresh signal is created for each call because a cancelled CancellationSignal stays
			// cancelled, and the flag is reset so an earlier user cancel is not read as this one.
			this.cancellationSignal = new CancellationSignal();
			this.cancelFlag = false;
			
			// 2.创建一个加载对话框
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setTitle("指纹验证");
			progressDialog.setMessage("正在进行指纹验证，请将手指放在手机指纹验证区域");
			// 不可取消
			progressDialog.setCancelable(false);
			
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消验证",
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					// The flag is set before cancel so that onAuthenticationError, receiving
					// FINGERPRINT_ERROR_CANCELED, can tell this button press apart from other
					// cancellations.
					cancelFlag = true;
					cancellationSignal.cancel();
				}
			});
		
			// The dialog is shown before authenticate starts; authenticate uses no crypto object
			// and flags 0, and every terminal outcome is delivered through FingerPrintCallback.
			progressDialog.show();
			
			// 3.初始化指纹验证回调方法
			this.fingerprintManager.authenticate(null, cancellationSignal, 0, 
					new FingerPrintCallback(callback), null);
			
		} catch (RuntimeException e) {
			Log.e(TAG, "identify: 程序执行错误", e);
			callbackError(callback, ERROR_MESSAGE_EXCEPTION);
		}
	}
	
	/**
	 * 校验手机是否支持指纹
	 * @param callback 
	 */
	private boolean validateFeature(final String callback) {
		// 校验
		if (fingerprintManager == null) {
			// A null manager can only come from the constructor's pre-M branch.
			callbackError(callback, "手机系统不支持指纹验证（需Android 6.0以上系统支持）");
			return false;
		}
		
		// 1.手机有无指纹识别硬件
		if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT) 
				|| !this.fingerprintManager.isHardwareDetected()) {
			// 不支持指纹识别
			callbackError(callback, "当前手机不支持指纹验证");
			// Support requires both the declared system feature and detected hardware; enrollment
			// is checked only once both pass.
			return false;
		} else {
			// 支持指纹识别
			if (!this.fingerprintManager.hasEnrolledFingerprints()) {
				// 未录入用户指纹
				callbackError(callback, "当前手机未录入过用户指纹");
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * 返回回调成功
	 * @param callback
	 */
	private void callbackSuccess(String callback, Object result) {
		
		// 注销加载对话框
		if (progressDialog != null) {
			// The field is nulled so a later success or error finds no dialog to dismiss;
			// isSupport reaches here with no dialog at all.
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		// 成功返回
		excuteCallback(callback, MDGsonUtil.getInstance().toJson(result), null);
	}
	
	/**
	 * 返回回调错误
	 * @param callback
	 * @param errorInfo
	 */
	private void callbackError(String callback, String errorInfo) {
		
		// 注销加载对话框
		if (progressDialog != null) {
			// Errors are sent in the error argument as {"message": errorInfo}, with null success
			// data, mirroring callbackSuccess which sends the result and a null error.
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		// 错误返回
		excuteCallback(callback, null, MDGsonUtil.getInstance().toJson(Collections.singletonMap("message", errorInfo)));
	}
	
	/**
	 * 【识别】回调方法<br/><br/>
	 * 
	 */
	private class FingerPrintCallback extends FingerprintManager.AuthenticationCallback {

		/**
		 * Holds the callback id of the identify call that created this instance, so the result
		 * goes back to that caller.
		 */
		private final String callback;
		
		public FingerPrintCallback(String callback) {
			this.callback = callback;
		}
		
		@Override
		public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
			// 指纹认证成功
			close();
			// Status "1" marks a successful match; status "0" is reserved for a user cancel.
			callbackSuccess(callback, Collections.singletonMap(RESULT_KEY_STATUS, "1"));
		}

		@Override
		public void onAuthenticationError(int errMsgId, CharSequence errString) {
			// 验证错误
			Log.e(TAG, "identify: 验证错误[" + errMsgId + "]" + errString);
			
			// 用户点击按钮，取消验证
			if (cancelFlag && errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
				// Only a cancel error together with cancelFlag counts as a user cancel and is
				// answered as success with status "0"; any other cancel falls through to the
				// generic branch.
				close();
				callbackSuccess(callback, Collections.singletonMap(RESULT_KEY_STATUS, "0"));
			} else {
				if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
					close();
					callbackError(callback, "失败次数过多，请稍后重试");
				} else if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE) {
					close();
					callbackError(callback, "指纹设备连接失败，请稍后重试");
				} else if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_TIMEOUT) {
					close();
					callbackError(callback, "指纹验证操作超时，请稍后重试");
				} else if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_NO_SPACE){
					close();
					callbackError(callback, "系统异常，磁盘空间不足");
				} else if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_UNABLE_TO_PROCESS) {
					// 该错误同样结束本次验证
					close();
					callbackError(callback, "系统异常，" + errString);
				} else {
					// Codes not listed above skip close, so cancellationSignal keeps its
					// reference, although callbackError still dismisses the dialog.
					callbackError(callback, "系统异常，" + errString);
				}
			}
		}

		@Override
		public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
			// 提示信息
			Log.e(TAG, "identify: 系统提示[" + helpMsgId + "]" + helpString);
			
			// Help messages only show a toast; authentication keeps running and no callback is
			// sent.
			Toast.makeText(mContext, helpString, Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void onAuthenticationFailed() {
			// 验证失败
			Log.e(TAG, "identify: 验证失败");
			// A rejected finger does not end the session, so the user is only prompted to retry
			// and the web side gets no answer yet.
			Toast.makeText(mContext, "指纹验证失败，请重试", Toast.LENGTH_SHORT).show();
		}
		
		/**
		 * 关闭相关信息
		 */
		private void close() {
			// 注销加载圈
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// 注销取消信号
			if (cancellationSignal != null) {
				// The reference is dropped without cancelling, because these paths follow a
				// terminal result; clean then has nothing left to cancel.
				cancellationSignal = null;
			}
		}
	}
	
	/** 日志标识 */
	private static final String TAG = "FingerPrintModule";
	/** 返回的结果 - status */
	private static final String RESULT_KEY_STATUS = "status";
	/** 程序执行错误 */
	private static final String ERROR_MESSAGE_EXCEPTION = "程序执行错误！";
	
}
