/*
 * Receives a connection task's outcome: a data callback on success, and separate callbacks for
 * connection errors and time-outs, each with a code and a message.
 */
package com.norbelia.android.player.service.connection;

/**
 * Callback of a JSON or text ConnectionTask. onGetData receives a JSONObject (type 1110) or the
 * body as a String (type 1113); the error callbacks receive a code such as 10000 (network not
 * available), 10002, 10008 (unknown host), 10004/10001 (time out) or the task id (type 1111).
 */
public interface JsonResponseListener {
    void onGetData(Object data);

    void onConnError(int code, String message);

    void onTimeOut(int code, String message);
}
