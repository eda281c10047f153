/*
 * Runs one blocking HTTP request and hands its result to a listener. executeConnection opens the
 * connection, may write a POST body and checks the status. It then either reads the body as text
 * or JSON for a JsonResponseListener, or streams it into a RandomAccessFile while a
 * ProgressListener receives progress and numbered messages. The constructor's taskType picks the
 * path, and setters such as setDownFileName, setBreakPoint, setReferer and setPostData must run
 * before executeConnection. cancel, pause and abort only raise volatile flags that the read loop
 * checks between chunks. Failures become listener callbacks chosen by exception class and
 * taskType, and closeLinks releases every resource afterwards.
 */
package com.norbelia.android.player.service.connection;

import android.os.Handler;
import android.os.StatFs;

import com.norbelia.android.player.common.ApiUrls;
import com.norbelia.android.player.device.Device;
import com.norbelia.android.player.device.GzipUtil;
import com.norbelia.android.player.device.Logger;
import com.norbelia.android.player.device.NoSpaceException;
import com.norbelia.android.player.device.SDUnavailableException;
import com.norbelia.android.player.manager.DownloadManager;
import com.norbelia.android.player.model.DownloadTask;
import com.norbelia.android.player.service.file.FileHelper;
import com.norbelia.android.player.service.task.NetworkTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConnectionTask implements NetworkTask {
    /**
     * A ProgressTask built on this instance runs once a second on progressTimer while a download
     * reads; both fields are null otherwise and are set and cleared together.
     */
    Timer progressTimer;
    TimerTask progressTask;
    DataOutputStream requestStream;
    private Proxy proxy = null;
    private HttpURLConnection connection = null;
    /**
     * Used as both the connect and the read timeout, in milliseconds.
     */
    private int timeout = 20000;
    private byte[] postData = null;
    private int responseCode = 0;
    private String url = null;
    private int taskId = 0;
    private JsonResponseListener taskCallback = null;
    ProgressListener progressListener = null;
    private InputStream responseStream = null;
    /**
     * Only the exact value "post" yields a POST; any other value sends GET.
     */
    private String method = "post";
    private int retryCount = 0;
    /**
     * The three flags are volatile because cancel, pause and abort set them from another thread
     * while the worker thread reads them in the loop.
     */
    private volatile boolean cancelled = false;
    volatile boolean paused = false;
    private volatile boolean aborted = false;
    private boolean resumable = true;
    private String referer = null;
    private String fileName = null;
    private String filePath = null;
    private boolean isSilent = false;
    /**
     * Bytes already on disk from an earlier run; it sets the Range start and is added to every
     * length reported to progressListener.
     */
    long breakPoint = 0;
    private RandomAccessFile randomFile = null;
    private File downloadFile = null;
    private ByteArrayOutputStream buffer = null;
    private Handler handler = null;
    /**
     * contentLength counts only the bytes this request should fetch, without breakPoint;
     * downloadedLength counts bytes written during this run.
     */
    long contentLength = 0;
    long downloadedLength = 0;
    /**
     * When false and no card is mounted, the file is created in a fixed local folder instead of
     * failing.
     */
    boolean isCommon = true;
    int taskType;

    /**
     * Sets up a GET download of type 1112 whose events go to progressListener; the target file
     * still has to be set with setDownFileName.
     */
    public ConnectionTask(ProgressListener progressListener, String url) {
        this.progressListener = progressListener;
        this.url = url;
        this.taskId = 0;
        this.method = "get";
        this.taskType = 1112;
    }

    /**
     * Sets up a type 1110 request; method keeps its default "post", so a POST is sent, with a body
     * only if setPostData supplied one.
     */
    public ConnectionTask(String url, JsonResponseListener jsonResponseListener, int taskId) {
        this.taskCallback = jsonResponseListener;
        this.taskId = taskId;
        this.timeout = 20000;
        this.taskType = 1110;
        this.url = url;
    }

    /**
     * Leaves taskType at 0, for which the response body is never read.
     */
    public ConnectionTask() {
    }

    /**
     * Performs the whole request on the calling thread and reports only through listener
     * callbacks, never by throwing.
     */
    @Override
    public final void executeConnection() {
        try {
            if (this.url != null) {
                // Leaving this block skips reading the response.
                request:
                {
                    try {
                        Logger.warn("<ConnectionTask>", "executeConnection(): " + this.url);
                        // A download URL that does not start with "http" goes to the
                        // InterruptedException handler, which reports message 5 unless the task
                        // was paused, cancelled or aborted.
                        if (!this.url.startsWith("http") && this.taskType == 1112) {
                            throw new InterruptedException("type error");
                        }
                        // Without a mounted card, a download either falls back to a fixed folder
                        // (an .apk name goes to /data/app/) or reports 34 and stops; this branch
                        // relies on fileName having been set by setDownFileName.
                        if (this.resumable && this.taskType == 1112) {
                            boolean sdcardMounted = false;
                            if (Device.isExternalStorageMounted()) {
                                sdcardMounted = true;
                            }
                            if (!sdcardMounted) {
                                if (!this.isCommon) {
                                    Logger.debug("<ConnectionTask>", "!isCommon");
                                    if (!this.fileName.endsWith(".apk")) {
                                        this.downloadFile = FileHelper.createFile("/sdcard/TTDownload/", this.fileName);
                                    } else {
                                        this.downloadFile = FileHelper.createFile("/data/app/", this.fileName);
                                    }
                                    if (this.downloadFile != null) {
                                        this.randomFile = new RandomAccessFile(this.downloadFile, "rw");
                                        // Message 10003 tells the listener the path of the
                                        // fallback file.
                                        this.progressListener.onReceiveMessage(10003, this.downloadFile.getPath());
                                    } else {
                                        Logger.debug("<ConnectionTask>", "downFile is null");
                                    }
                                } else {
                                    throwSdcardUnavailable();
                                }
                            }
                        }
                        URL requestUrl = new URL(this.url);
                        if (this.proxy != null) {
                            this.connection = (HttpURLConnection) requestUrl.openConnection(this.proxy);
                        } else {
                            this.connection = (HttpURLConnection) requestUrl.openConnection();
                        }
                        if (this.connection == null) {
                            Logger.debug("<ConnectionTask>", "conn is null");
                        } else {
                            this.connection.setConnectTimeout(this.timeout);
                            this.connection.setReadTimeout(this.timeout); // while waiting for the reply and reading it
                            this.connection.setUseCaches(false);
                            if (this.method.equals("post")) {
                                this.connection.setRequestMethod("POST");
                            } else {
                                this.connection.setRequestMethod("GET");
                            }
                            // For breakPoint 1000 the header reads "bytes=1000-", asking for
                            // everything after the first 1000 bytes.
                            if (this.breakPoint != 0) {
                                this.connection.addRequestProperty("RANGE", "bytes=" + this.breakPoint + "-");
                            }
                            if (this.referer != null) {
                                this.connection.setRequestProperty("Referer", this.referer);
                            }
                            // The body is written only for a POST with data; the stream is closed
                            // and nulled at once so closeLinks does not close it twice.
                            if (this.method.equals("post") && this.postData != null) {
                                Logger.warn("<ConnectionTask>", "executeConnection(): request ----" + new String(this.postData));
                                this.connection.setDoOutput(true);
                                this.connection.setRequestProperty("Connection", "Keep-Alive");
                                this.connection.setRequestProperty("Charset", "UTF-8");
                                this.connection.setRequestProperty("Content-Length", String.valueOf(this.postData.length));
                                this.requestStream = new DataOutputStream(this.connection.getOutputStream());
                                this.requestStream.write(this.postData);
                                this.requestStream.flush();
                                this.requestStream.close();
                                this.requestStream = null;
                            }
                            // If reading the status fails, responseCode keeps its prior value, 0
                            // on a first run, and the default branch turns that into an
                            // IOException.
                            try {
                                this.responseCode = this.connection.getResponseCode();
                            } catch (IOException e) {
                                Logger.warn("<ConnectionTask>", "executeConnection()IOException: " + e.toString());
                            }
                            Logger.warn("<ConnectionTask>", "executeConnection(): " + this.responseCode + "======");
                            switch (this.responseCode) {
                                // A 200 reply to a resumed download means the server ignored Range
                                // and would send the whole file, so the task reports 40 and leaves
                                // the request block without reading; the finally still closes
                                // everything.
                                case HttpURLConnection.HTTP_OK:
                                    if (this.taskType == 1112) {
                                        if (this.breakPoint != 0) {
                                            this.progressListener.onReceiveMessage(40);
                                            this.connection.disconnect();
                                            this.connection = null;
                                            break request;
                                        }
                                        // A Content-disposition header lets the listener rename
                                        // the file; plainFileName keeps only the last path part,
                                        // so "a/b/c.apk" becomes "c.apk". The old file is then
                                        // deleted and the new one opened in the folder
                                        // getDownloadDir picks.
                                        String headerField = this.connection.getHeaderField("Content-disposition");
                                        if (headerField != null) {
                                            Logger.warn("<ConnectionTask>", "GET_FILENAME+Content-disposition:" + headerField);
                                            headerField = plainFileName(this.progressListener.changeFileName(headerField));
                                            if (headerField != null) {
                                                this.downloadFile.delete();
                                                try {
                                                    if (this.randomFile != null) {
                                                        this.randomFile.close();
                                                        this.randomFile = null;
                                                    }
                                                } catch (IOException e) {
                                                }
                                                this.downloadFile = FileHelper.createFile(FileHelper.getDownloadDir(headerField), headerField);
                                                try {
                                                    this.randomFile = new RandomAccessFile(this.downloadFile, "rw");
                                                } catch (FileNotFoundException e) {
                                                }
                                            }
                                        }
                                    }
                                    break;
                                // A 206 reply is accepted unless its type is WAP markup, which is
                                // refused as an IOException.
                                case HttpURLConnection.HTTP_PARTIAL: {
                                    String contentType = this.connection.getHeaderField("Content-type");
                                    if (contentType != null && (contentType.startsWith("text/vnd.wap.wml")
                                            || contentType.startsWith("application/vnd.wap.wmlc"))) {
                                        this.connection.disconnect();
                                        this.connection = null;
                                        throw new IOException("WAP page in place of the content");
                                    }
                                    break;
                                }
                                // Any other status, including 0, ends as an IOException and the
                                // matching error callback.
                                default:
                                    throw new IOException("Connection response status not OK:" + this.responseCode);
                            }
                            this.responseStream = this.connection.getInputStream();
                            if (this.responseStream != null) {
                                Logger.debug("<ConnectionTask>", "disposeResponse() " + this.taskType);
                                switch (this.taskType) {
                                    case 1110:
                                        String body = readResponseString();
                                        // Wrapping a non-array body makes both forms work:
                                        // '{"a":1}' becomes '[{"a":1}]', and either way onGetData
                                        // gets the first object.
                                        if (!body.startsWith("[")) {
                                            body = "[" + body + "]";
                                        }
                                        this.taskCallback.onGetData(new JSONArray(body).getJSONObject(0));
                                        break;
                                    case 1112:
                                        readDownData();
                                        break;
                                    case 1113:
                                        // Type 1113 receives the decoded text as it is.
                                        body = readResponseString();
                                        Logger.info("<ConnectionTask>", "readData(): ------" + body);
                                        this.taskCallback.onGetData(body);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    } finally {
                        // Runs before the outer handlers, so streams are closed before callbacks
                        // fire; the outer finally calls it again, which does nothing because the
                        // fields are already null.
                        closeLinks();
                    }
                }
            }
        } catch (UnknownHostException e) {
            // UnknownHostException and SocketTimeoutException extend IOException, so they must
            // come first to get their own codes; for downloads a pause suppresses message 5.
            if (this.taskType == 1110) {
                this.taskCallback.onConnError(10000, "net is not avaiable");
            } else if (this.taskType == 1113 || this.taskType == 1114) {
                this.taskCallback.onConnError(10008, "host is unknown");
            } else if (this.taskType == 1111) {
                this.taskCallback.onConnError(this.taskId, "net is not avaiable");
            } else if (this.taskType == 1112 && !this.paused) {
                this.progressListener.onReceiveMessage(5);
            }
            Logger.info("<ConnectionTask>", e.getMessage());
        } catch (SocketTimeoutException e) {
            Logger.warn("<ConnectionTask>", "runTask()/SocketTimeoutException: " + e.toString());
            if (this.taskType == 1110 || this.taskType == 1111) {
                this.taskCallback.onTimeOut(10004, "socket time out");
            } else if (this.taskType == 1113) {
                this.taskCallback.onTimeOut(10001, "socket time out");
            } else if (this.taskType == 1112 && !this.paused) {
                this.progressListener.onReceiveMessage(5);
            }
        } catch (IOException e) {
            Logger.warn("<ConnectionTask>", "runTask()IOException: " + e.toString());
            if (this.taskType == 1110) {
                this.taskCallback.onConnError(10000, "net is not avaiable");
            } else if (this.taskType == 1113) {
                this.taskCallback.onConnError(10002, "net is not avaiable");
            } else if (this.taskType == 1111) {
                this.taskCallback.onConnError(this.taskId, "net is not avaiable");
            } else if (this.taskType == 1112 && !this.paused) {
                this.progressListener.onReceiveMessage(5);
            }
        } catch (JSONException e) {
            Logger.warn("<ConnectionTask>", "runTask()JSONException: " + e.toString());
            if (this.taskType == 1110) {
                this.taskCallback.onConnError(10000, "net is not avaiable");
            }
        } catch (InterruptedException e) {
            Logger.warn("<ConnectionTask>", "runTask()InterruptedException: " + e.toString());
            // An abort silences every callback; otherwise a pause takes precedence over a cancel,
            // and an interruption with no flag set counts as a failure reported with 5.
            if (this.taskType == 1112 && !this.aborted) {
                if (this.paused) {
                    this.progressListener.pauseCallback();
                } else if (this.cancelled) {
                    this.progressListener.cancelCallback();
                } else {
                    this.progressListener.onReceiveMessage(5);
                }
            }
        } catch (Error e) {
            // An Error is only logged; no listener is told.
            Logger.warn("<ConnectionTask>", "runTask()Error: " + e.toString());
        } finally {
            closeLinks();
        }
    }

    /**
     * Closes the file, streams, connection, buffer and timer in turn; nulling in finally happens
     * even if a close throws, so repeated calls are harmless.
     */
    private void closeLinks() {
        try {
            if (this.randomFile != null) {
                this.randomFile.close();
            }
            if (this.responseStream != null) {
                this.responseStream.close();
            }
            if (this.requestStream != null) {
                this.requestStream.close();
            }
            if (this.connection != null) {
                this.connection.disconnect();
            }
            if (this.buffer != null) {
                this.buffer.close();
            }
            stopProgressTimer();
        } catch (Exception e) {
            Logger.warn("<ConnectionTask>", "closeLinks()Exception: " + e.toString());
        } finally {
            this.randomFile = null;
            this.responseStream = null;
            this.requestStream = null;
            this.connection = null;
            this.buffer = null;
        }
    }

    /**
     * Streams the body into randomFile in 5120-byte chunks, checking flags, card state and network
     * after each read, and signals every early stop with InterruptedException.
     */
    private void readDownData() throws IOException, InterruptedException {
        long available;
        boolean enough = true;
        boolean hasSpace = false;
        String headerField = this.connection.getHeaderField("Content-Length");
        this.connection.getContentType();
        if (headerField == null || headerField.length() <= 0) {
            headerField = this.connection.getHeaderField("content-range");
            if (headerField != null) {
                // Without Content-Length the total comes from content-range: for "bytes
                // 1000-4999/5000" with breakPoint 1000, 5000 - 1000 gives 4000. A non-numeric
                // header throws NumberFormatException, which no handler here catches.
                this.contentLength = Long.parseLong(headerField.split("/")[1].trim()) - this.breakPoint;
            }
        } else {
            this.contentLength = Long.parseLong(headerField.trim());
        }
        try {
            // The length used is the larger of the header value and available(); with neither
            // header it is whatever available() returns.
            available = (long) this.responseStream.available();
            if (this.contentLength > available) {
                available = this.contentLength;
            }
            this.contentLength = available;
            Logger.info("<ConnectionTask>", "readDownData(): ---contentLenbreakPoint---" + (this.contentLength + this.breakPoint));
            // The whole file size, not just the remainder, is compared with free space minus the
            // bytes other running tasks still need; this task is not yet reported as running. An
            // unmounted card skips the check.
            if (this.resumable && this.taskType == 1112) {
                long required = this.contentLength + this.breakPoint;
                if (Device.isExternalStorageMounted()) {
                    StatFs statFs = new StatFs(Device.getSdCardDirectory().getPath());
                    long blockSize = statFs.getBlockSize();
                    // For example, 2000 free blocks of 4096 bytes give 8192000; with 1000000 bytes
                    // still owed to running tasks, a 7500000-byte file is refused.
                    if (required > (statFs.getAvailableBlocks() * blockSize) - getUnfinishedBytes()) {
                        enough = false;
                    }
                    hasSpace = enough;
                } else {
                    hasSpace = true;
                }
                if (!hasSpace) {
                    this.progressListener.onReceiveMessage(33);
                    throw new InterruptedException("no enough memory for sdCard");
                }
            }
            // The first report and message 39 carry the full file size including breakPoint, so a
            // resumed download starts at its on-disk offset.
            this.progressListener.onProgressChanged(this.downloadedLength + this.breakPoint, this.contentLength + this.breakPoint, false, true);
            this.progressListener.onReceiveMessage(39, Long.valueOf(this.contentLength + this.breakPoint));
            byte[] readBuffer = new byte[5120];
            // The task is set first: stopProgressTimer cancels both once it sees the timer.
            this.progressTask = new ProgressTask(this);
            this.progressTimer = new Timer();
            // No delay, then every 1000 ms until stopProgressTimer runs.
            this.progressTimer.schedule(this.progressTask, 0, 1000);
            while (true) {
                int read = this.responseStream.read(readBuffer);
                if (read == -1) {
                    stopProgressTimer();
                    long finalLength = this.contentLength;
                    // The bytes actually written become the final total: if 3000 were expected but
                    // 2800 arrived, 2800 is reported as complete.
                    if (finalLength != this.downloadedLength) {
                        finalLength = this.downloadedLength;
                        this.contentLength = finalLength;
                    }
                    this.progressListener.onProgressChanged(finalLength + this.breakPoint, this.contentLength + this.breakPoint, true, false);
                    return;
                } else if (this.cancelled || this.paused || this.aborted) {
                    throw new InterruptedException();
                } else if (read >= 0) {
                    // A cleared global card flag or a deleted target file stops the download; only
                    // the deleted-file case reports 34 first.
                    if (!ApiUrls.sdcardExists || !this.downloadFile.exists()) {
                        if (!ApiUrls.sdcardExists) {
                            throw new InterruptedException("file not exist!!");
                        }
                        throwSdcardUnavailable();
                        throw new InterruptedException("sdcard is not exist!!");
                    }
                    // Only the bytes actually read are copied, because writeFile writes its whole
                    // array.
                    byte[] chunk = new byte[read];
                    System.arraycopy(readBuffer, 0, chunk, 0, read);
                    int written = FileHelper.writeFile(this.randomFile, chunk);
                    if (written != -1) {
                        this.downloadedLength += (long) written;
                        // The network flag is checked after every successful write.
                        if (!ApiUrls.networkAvailable) {
                            throw new InterruptedException("network is not available");
                        }
                    } else {
                        throw new InterruptedException();
                    }
                }
            }
        } catch (SDUnavailableException e) {
            Logger.warn("<ConnectionTask>", "readDownData()SDUnavailableException: " + e.toString());
            // Reports 34 and rethrows as InterruptedException, so the handler in executeConnection
            // decides the final callback.
            throwSdcardUnavailable();
        } catch (NoSpaceException e) {
            Logger.warn("<ConnectionTask>", "readDownData()SDNotEnouchSpaceException: " + e.toString());
            this.progressListener.onReceiveMessage(33);
            throw new InterruptedException("no enough memory for sdCard");
        }
    }

    /**
     * Collects the whole body in memory, kept in the buffer field so closeLinks closes it, then
     * decodes it as UTF-8, gunzipping first when Content-Encoding is gzip.
     */
    private String readResponseString() throws IOException {
        boolean gzipped = false;
        this.buffer = new ByteArrayOutputStream();
        byte[] readBuffer = new byte[5120];
        while (true) {
            int read = this.responseStream.read(readBuffer);
            if (read == -1) {
                break;
            }
            this.buffer.write(readBuffer, 0, read);
        }
        byte[] data = this.buffer.toByteArray();
        if (this.connection != null) {
            String contentEncoding = this.connection.getContentEncoding();
            if (contentEncoding != null && contentEncoding.trim().equalsIgnoreCase("gzip")) {
                gzipped = true;
            }
        }
        return gzipped ? new String(GzipUtil.gunzip(new ByteArrayInputStream(data)), "UTF-8") : new String(data, "UTF-8");
    }

    /**
     * Sums what running tasks (status 1) still need: lengths 5000 and 8000 with 2000 and 8000 done
     * give 3000.
     */
    private static long getUnfinishedBytes() {
        long total = 0;
        ArrayList tasks = DownloadManager.getTasks("download list");
        for (int i = 0; i < tasks.size(); i++) {
            DownloadTask downloadTask = (DownloadTask) tasks.get(i);
            total = downloadTask.getStatus() == 1 ? (downloadTask.getLength() - downloadTask.getDownLen()) + total : total;
        }
        return total;
    }

    /**
     * Keeps only the last path part: "a/b/c.mp4" gives "c.mp4"; an empty name, "." or ".." gives
     * null, so the header name is ignored.
     */
    private static String plainFileName(String name) {
        if (name == null) {
            return null;
        }
        String base = new File(name).getName();
        return base.length() == 0 || base.equals(".") || base.equals("..") ? null : base;
    }

    /**
     * Never returns normally; callers treat it as the end of the download.
     */
    private void throwSdcardUnavailable() throws InterruptedException {
        this.progressListener.onReceiveMessage(34);
        throw new InterruptedException("sdcard is not unavailable");
    }

    public final void setBreakPoint(long breakPoint) {
        this.breakPoint = breakPoint;
    }

    public final void setReferer(String referer) {
        this.referer = referer;
    }

    /**
     * Creates and opens the file immediately; path must end with a separator, because createFile
     * joins path and name directly.
     */
    public final void setDownFileName(String path, String name) {
        try {
            this.fileName = name;
            this.filePath = path;
            this.downloadFile = FileHelper.createFile(path, name);
            this.randomFile = new RandomAccessFile(this.downloadFile, "rw");
            Logger.debug("<ConnectionTask>", "setDownFileName " + path + name);
        } catch (FileNotFoundException e) {
            Logger.warn("<ConnectionTask>", "setDownFileName()FileNotFoundException: " + e.toString());
        }
    }

    public final void setPostData(byte[] postData) {
        this.postData = postData;
    }

    /**
     * cancel, pause and abort only flag the worker thread and stop the timer; the flag seen in the
     * handler picks cancelCallback, pauseCallback or no callback.
     */
    public final void cancel() {
        this.cancelled = true;
        stopProgressTimer();
    }

    public final void pause() {
        this.paused = true;
        stopProgressTimer();
    }

    public final void abort() {
        this.aborted = true;
        stopProgressTimer();
    }

    /**
     * Synchronized because both the worker and caller threads stop the timer; the null check makes
     * every call after the first do nothing.
     */
    public final synchronized void stopProgressTimer() {
        if (this.progressTimer != null) {
            this.progressTimer.cancel();
            this.progressTask.cancel();
            this.progressTimer = null;
            this.progressTask = null;
        }
    }
}
