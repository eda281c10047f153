/*
 * Turns command strings into downloads that run in the shared ConnectionManager pool, and reports
 * their state by broadcast. Tasks live in DownloadManager's "download list", which is locked
 * whenever it is scanned or changed. connections maps a task id to its ConnectionTask only while
 * that task runs, so a missing entry means stopped. start builds and registers a connection.
 * DownloadListener receives the connection's callbacks and ends every run through stopped, which
 * drops the entry, sets the final status and sends the summary. Status values: 1 downloading, 2
 * finished, 3 waiting, 4 paused, 5 failed or cancelled.
 */
package com.norbelia.android.player.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.norbelia.android.player.device.Logger;
import com.norbelia.android.player.manager.DownloadManager;
import com.norbelia.android.player.model.DownloadTask;
import com.norbelia.android.player.service.connection.ConnectionManager;
import com.norbelia.android.player.service.connection.ConnectionTask;
import com.norbelia.android.player.service.connection.ProgressListener;
import com.norbelia.android.player.service.download.DownloadHelper;
import com.norbelia.android.player.service.file.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Runs the commands that DownloadHelper puts into the "DownloadService" extra:
 * "download <url> <path> <name>" and "notify <target> <message>", where target is a task id or
 * URL and message is pause, resume, cancel or poll. Each download runs as a ConnectionTask in the
 * task pool; its state goes out as "DownloadService.answer_poll", and every task that stops is
 * followed by a "DownloadService.report_summary" of the download list.
 */
public class DownloadService extends Service {
    private static final String TAG = "<DownloadService>";
    /**
     * Ids count up from 1 within the process, and the count starts again when the process does.
     */
    private static int nextId = 1;
    /** ConnectionTask of each task id while it runs. */
    private static HashMap<String, ConnectionTask> connections = new HashMap<String, ConnectionTask>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may deliver a null intent, and a command-less start is simply ignored.
        String command = intent != null ? intent.getStringExtra("DownloadService") : null;
        Logger.verbose(TAG, "onStartCommand()/" + command);
        if (command != null) {
            // The limit keeps spaces in the last argument: "download u /sd/dl my clip.mp4" gives
            // four parts with name "my clip.mp4", and "notify 3 pause" gives three.
            String[] args = command.split(" ", command.startsWith("download ") ? 4 : 3);
            if (args.length == 4 && args[0].equals("download")) {
                download(this, args[1], args[2], args[3]);
            } else if (args.length == 3 && args[0].equals("notify")) {
                notifyTask(this, args[1], args[2]);
            } else {
                Logger.warn(TAG, "onStartCommand()/invalid command: " + command);
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // redeliver commands.
        return START_NOT_STICKY;
    }

    /**
     * A URL already in the list is resumed unless it is running or finished.
     */
    private static synchronized void download(Context context, String url, String path, String name) {
        DownloadTask task = findTask(url);
        if (task == null) {
            // A trailing slash is cut because start joins dir and name with "/": "/sd/dl/" becomes
            // "/sd/dl".
            task = new DownloadTask(String.valueOf(nextId++), url, path.endsWith("/") ? path.substring(0, path.length() - 1) : path, name);
            ArrayList list = DownloadManager.getTasks("download list");
            synchronized (list) {
                list.add(task);
            }
            start(context, task, false);
        } else if (connections.containsKey(task.id) || task.getStatus() == 2) {
            DownloadHelper.broadcastDownloadStatus(context, task);
        } else {
            // Paused or failed: continues from the bytes already on disk.
            start(context, task, true);
        }
    }

    private static synchronized void notifyTask(Context context, String target, String message) {
        DownloadTask task = findTask(target);
        if (task == null) {
            Logger.warn(TAG, "notify()/no task: " + target);
            return;
        }
        ConnectionTask connection = connections.get(task.id);
        // Pausing a task with no connection does nothing and broadcasts nothing.
        if (message.equals("pause")) {
            if (connection != null) {
                connection.pause();
            }
        } else if (message.equals("cancel")) {
            // A running task is cancelled through its connection, whose cancelCallback deletes the
            // file; a stopped one is deleted and marked 5 right here.
            if (connection != null) {
                connection.cancel();
            } else {
                FileHelper.deleteFile(task.dir + "/" + task.name);
                stopped(context, task, 5);
            }
        } else if (message.equals("resume") && connection == null && task.getStatus() != 2) {
            start(context, task, true);
        } else {
            DownloadHelper.broadcastDownloadStatus(context, task);
        }
    }

    /**
     * A resumed task continues from the length of its file, a new one starts it again.
     */
    private static synchronized void start(Context context, DownloadTask task, boolean resume) {
        String path = task.dir + "/" + task.name;
        // A fresh start removes any earlier file, so the break point below is 0.
        if (!resume) {
            FileHelper.deleteFile(path);
        }
        // The break point is the current file length, so a resumed download requests only the
        // bytes after those already written.
        long breakPoint = FileHelper.getFileLength(path);
        task.setDownLen(breakPoint);
        // Waiting (3) until the first progress tick sets downloading (1).
        task.setStatus(3);
        ConnectionTask connection = new ConnectionTask(new DownloadListener(context, task), task.downUrl);
        connection.setDownFileName(task.dir + "/", task.name);
        connection.setBreakPoint(breakPoint);
        connections.put(task.id, connection);
        DownloadHelper.broadcastDownloadStatus(context, task);
        ConnectionManager.getInstance().addTask(connection);
    }

    private static synchronized void stopped(Context context, DownloadTask task, int status) {
        // Removing the entry is what download and notifyTask read as "not running".
        connections.remove(task.id);
        task.setStatus(status);
        DownloadHelper.broadcastDownloadStatus(context, task);
        int running = 0;
        int finished = 0;
        ArrayList list = DownloadManager.getTasks("download list");
        synchronized (list) {
            for (Object item : list) {
                int itemStatus = ((DownloadTask) item).getStatus();
                // Running counts downloading (1) and waiting (3), and finished counts 2; paused
                // and failed tasks appear only in the total.
                running += itemStatus == 1 || itemStatus == 3 ? 1 : 0;
                finished += itemStatus == 2 ? 1 : 0;
            }
            Intent intent = new Intent("DownloadService.report_summary");
            intent.putExtra("tasks_total", list.size());
            intent.putExtra("tasks_running", running);
            intent.putExtra("tasks_finished", finished);
            // Sent while the list is still locked, so the counts agree with the total.
            context.sendBroadcast(intent);
        }
    }

    private static DownloadTask findTask(String target) {
        ArrayList list = DownloadManager.getTasks("download list");
        synchronized (list) {
            for (Object item : list) {
                DownloadTask task = (DownloadTask) item;
                // Matches the task id or the URL and returns the first hit in list order; null
                // when none matches.
                if (target.equals(task.id) || target.equals(task.downUrl)) {
                    return task;
                }
            }
        }
        return null;
    }

    /**
     * Size in bytes of a .ts download whose size is given in thousands of bytes. The other
     * arguments are not known to the callers (they pass -1, -1, the URL and null).
     */
    public static long computeTsSize(long sizeInThousands, int startPacket, int endPacket, String downUrl, File file) {
        // Multiplies by 1000, not 1024: 5 gives 5000 bytes.
        return sizeInThousands * 1000;
    }

    /**
     * Progress of one download: keeps its DownloadTask up to date and broadcasts it.
     */
    static final class DownloadListener implements ProgressListener {
        private Context context;
        private DownloadTask task;

        DownloadListener(Context context, DownloadTask task) {
            this.context = context;
            this.task = task;
        }

        @Override
        public final void onReceiveMessage(int code) {
            Logger.debug(TAG, "onReceiveMessage(): " + code + ", " + task.downUrl);
            // Codes other than 40 and 5 are only logged.
            if (code == 40) {
                // The server ignored the range: download the whole file again.
                start(context, task, false);
            } else if (code == 5) {
                // 33 (no space) and 34 (no SD card) are always followed by 5.
                stopped(context, task, 5);
            }
        }

        @Override
        public final void onReceiveMessage(int code, Object data) {
            // Code 39 carries the total length as a Long, and 10003 the final file path, whose
            // parent folder becomes the task's dir.
            if (code == 39) {
                task.setLength((Long) data);
            } else if (code == 10003) {
                task.dir = new File((String) data).getParent();
            }
        }

        /**
         * Takes the name from filename=, which ConnectionTask then puts in the download folder
         * for its extension.
         */
        @Override
        public final String changeFileName(String contentDisposition) {
            int index = contentDisposition.toLowerCase().indexOf("filename=");
            if (index == -1) {
                return null;
            }
            // Takes the text after filename= up to the next ';', drops the quotes and keeps only
            // the last path part: attachment; filename="clip.mp4"; size=1 gives clip.mp4.
            String name = new File(contentDisposition.substring(index + 9).split(";")[0].replace("\"", "").trim()).getName();
            // Names with nothing usable, such as "." or "..", return null and leave the task's dir
            // and name unchanged.
            if (name.length() == 0 || name.equals(".") || name.equals("..")) {
                return null;
            }
            String dir = FileHelper.getDownloadDir(name);
            // The download folder's last character is cut, giving the same slash-free dir form
            // that download stores.
            task.dir = dir.substring(0, dir.length() - 1);
            task.name = name;
            return name;
        }

        @Override
        public final synchronized void onProgressChanged(long done, long total, boolean finished, boolean first) {
            if (!finished && task.getStatus() != 1 && task.getStatus() != 3) {
                // A late tick of the progress timer does not undo a stop.
                return;
            }
            // Lengths are refreshed on every tick, the final one included, so the last broadcast
            // carries complete numbers.
            task.setDownLen(done);
            task.setLength(total);
            if (finished) {
                stopped(context, task, 2);
            } else {
                // Each tick marks the task as downloading and broadcasts it.
                task.setStatus(1);
                DownloadHelper.broadcastDownloadStatus(context, task);
            }
        }

        @Override
        public final synchronized void pauseCallback() {
            // A pause ends the run with status 4 and keeps the partial file, so a later resume can
            // continue from its length.
            stopped(context, task, 4);
        }

        @Override
        public final synchronized void cancelCallback() {
            // A cancel removes the partial file, then ends the run with status 5.
            FileHelper.deleteFile(task.dir + "/" + task.name);
            stopped(context, task, 5);
        }
    }
}
