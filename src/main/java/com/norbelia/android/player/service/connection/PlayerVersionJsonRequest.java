/*
 * Asks the server for player version information for one video and device. Callers first build the
 * body with toJson, then pass it to sendRequest, which queues a ConnectionTask whose replies come
 * back through the listener methods. Every callback posts message 1110 to the handler given in the
 * constructor, so the receiver tells a JSON reply from an error or timeout by whether obj is a
 * JSONObject or a String.
 */
package com.norbelia.android.player.service.connection;

import android.os.Handler;

import com.norbelia.android.player.common.ApiUrls;
import com.norbelia.android.player.device.Base64Util;
import com.norbelia.android.player.device.Logger;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/***********************************************************************
 * 获取播放器版本用Request
 */
public final class PlayerVersionJsonRequest implements JsonResponseListener {
	private Handler	handler	= null;
	private String	videoId;
	private String	deviceKey;
	private String	imei;
	private int	requestId = 0;
	int playerType;
	String macAddress;
	String simCode;
	String mediaPlatform;
    long duration;
    String deviceModel;
    String screenSize;
    int mdmType;
	
	public PlayerVersionJsonRequest(String videoId, String deviceKey, String imei, 
			String macAddress, String simCode, String mediaPlatform,
			long duration, String deviceModel, String screenSize, int mdmType,
			Handler handler) {
		this.videoId = videoId;
		this.deviceKey = deviceKey;
		this.imei = imei;
		this.handler = handler;
		requestId = 100;
		playerType = 1;
		this.macAddress = macAddress;
		this.simCode = simCode;
		this.mediaPlatform = mediaPlatform;
		this.duration = duration;
		this.deviceModel = deviceModel;
		this.screenSize = screenSize;
		this.mdmType = mdmType;
	}

	/**
	 * Throws NullPointerException when deviceKey is null, since its bytes are taken before
	 * encoding; the other fields are put as they are.
	 */
	public final JSONObject toJson() throws UnsupportedEncodingException, JSONException {
		JSONObject postObject = new JSONObject();
		postObject.put("vid", videoId);
		// The dc value is the prefix TT01_ followed by the Base64 of the key's UTF-8 bytes.
		postObject.put("dc", "TT01_" +
				new String(Base64Util.encode(deviceKey.getBytes("UTF-8"))));
		postObject.put("imei", imei);
		postObject.put("atv", playerType);
		postObject.put("mac", macAddress);
		postObject.put("sim", simCode);
		postObject.put("mp", mediaPlatform);
		postObject.put("dur", duration);
		postObject.put("model", deviceModel);
		postObject.put("screen", screenSize);
		postObject.put("mdm", mdmType);
		return postObject;
	}
	public final void sendRequest(JSONObject postObject) {
		ConnectionTask httpTask = new ConnectionTask(ApiUrls.PLAYER_VERSION_URL, this, requestId);
		try {
			httpTask.setPostData(postObject.toString().getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			Logger.warn("<PlayerVersionJsonRequest>",
					"" + e.toString());
		}
		ConnectionManager.getInstance().addTask(httpTask);
	}

	@Override
	public final void onConnError(int code, String message) {
		Logger.info("<PlayerVersionJsonRequest>",
				"onConnError");
		// Here arg1 is the connection error code rather than requestId, and obj is the message
		// text.
		if (handler != null)
			handler.sendMessage(handler.obtainMessage(1110, code, 0, message));

	}

	@Override
	public final void onGetData(Object data) {
		Logger.info("<PlayerVersionJsonRequest>",
				"onGetData");
		// Success puts requestId, fixed at 100 by the constructor, in arg1 and the parsed
		// JSONObject in obj.
		if (handler != null && data.getClass() == JSONObject.class)
			handler.sendMessage(handler.obtainMessage(1110, requestId, 0, (JSONObject) data));
	}

	@Override
	public final void onTimeOut(int code, String message) {
		Logger.info("<PlayerVersionJsonRequest>",
				"onTimeOut");
		if (handler != null)
			handler.sendMessage(handler.obtainMessage(1110, code, 0, message));

	}

}
