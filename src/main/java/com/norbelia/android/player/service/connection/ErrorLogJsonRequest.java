/*
 * Reports an ErrorLogInfo to the server: sendErrorLog copies its fields into a JSON object under
 * short keys, encodes it as UTF-8 and queues a ConnectionTask on the shared ConnectionManager, so
 * the call returns before any reply arrives. The task later answers through the
 * JsonResponseListener methods, which log the outcome and post a message to handler whenever one
 * is set.
 */
package com.norbelia.android.player.service.connection;

import android.os.Handler;

import com.norbelia.android.player.common.ApiUrls;
import com.norbelia.android.player.device.Logger;
import com.norbelia.android.player.model.ErrorLogInfo;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ErrorLogJsonRequest implements JsonResponseListener {
	private Handler	handler	= null;
	private ErrorLogInfo errorLog;
	private int	requestId = 0;

	public ErrorLogJsonRequest(ErrorLogInfo errorLoginfo) {
		errorLog = errorLoginfo;
		handler = null;
		requestId = 10007;
	}
	
	public final void sendErrorLog() {
		try {
			JSONObject postObject = new JSONObject();
			postObject.put("time", errorLog.time);
			postObject.put("mdl", errorLog.model);
			postObject.put("osv", errorLog.osVersion);
			postObject.put("appv", errorLog.appVersion);
			postObject.put("dc", errorLog.deviceCode);
			postObject.put("mdm", errorLog.mdmType);
			postObject.put("apil", errorLog.apiLevel);
			postObject.put("error", errorLog.errorMessage);

			// Passing this as the listener routes the reply to the callbacks below, and requestId
			// travels with the task so it can be echoed back.
			ConnectionTask httpTask = new ConnectionTask(ApiUrls.ERROR_LOG_URL, this, requestId);
			try {
				httpTask.setPostData(postObject.toString().getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
				Logger.error("<ErrorLogJsonRequest>",
						e.toString());
			}
			ConnectionManager.getInstance().addTask(httpTask);
		} catch (JSONException e) {
			Logger.error("<ErrorLogJsonRequest>", e.toString());
		}
	}

	@Override
	public final void onConnError(int code, String message) {
		Logger.debug("<ErrorLogJsonRequest>",
				"onConnError()");
		if (handler != null)
			handler.sendMessage(handler.obtainMessage(10005, code, 0, message));
	
	}

	@Override
	public final void onGetData(Object data) {
		Logger.debug("<ErrorLogJsonRequest>",
				"onGetData()");
		// The exact class test drops replies that are not plain JSONObject instances, and because
		// handler is checked first, data is only dereferenced when a handler exists.
		if (handler != null && data.getClass() == JSONObject.class)
			handler.sendMessage(handler.obtainMessage(1110, requestId, 0, (JSONObject) data));
	}

	@Override
	public final void onTimeOut(int code, String message) {
		Logger.debug("<ErrorLogJsonRequest>",
				"onTimeOut()");
		if (handler != null)
			handler.sendMessage(handler.obtainMessage(10004, code, 0, message));
	}

}
