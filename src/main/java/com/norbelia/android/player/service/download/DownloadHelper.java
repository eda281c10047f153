/*
 * Static helpers that talk to DownloadService and the system. addDownloadTask and notifyDownload
 * build space-separated text commands, put them in the "DownloadService" extra and go through
 * startServiceSafely, which logs failures instead of throwing. broadcastDownloadStatus turns a
 * task into a progress broadcast, and openPackageInstaller launches the system installer screen.
 */
package com.norbelia.android.player.service.download;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.norbelia.android.player.R;
import com.norbelia.android.player.app.DownloadService;
import com.norbelia.android.player.device.Logger;
import com.norbelia.android.player.model.DownloadTask;

public final class DownloadHelper {
    /**
     * Null arguments or a failed start are only logged; a null ComponentName from startService
     * means no matching service was found.
     */
    public static void startServiceSafely(Context context, Intent intent, boolean logResult) {
        if (context != null && intent != null) {
            try {
                ComponentName componentName = context.startService(intent);
                if (logResult) {
                    if (componentName != null) {
                        Logger.debug("<DownloadHelper>", "tryStartService() OK: " + componentName.getClassName());
                    } else {
                        Logger.warn("<DownloadHelper>", "tryStartService() failed: service does not exist");
                    }
                }
            } catch (Exception exception) {
                Logger.warn("<DownloadHelper>", "tryStartService() failed: " + exception.toString());
            }
        } else {
            Logger.warn("<DownloadHelper>", "tryStartService() failed: invalid param");
        }
    }

    /**
     * Broadcasts a snapshot of one task for any receiver of "DownloadService.answer_poll"; the id
     * must be numeric text because Integer.parseInt reads it.
     */
    public static void broadcastDownloadStatus(Context context, DownloadTask downloadTask) {
        Intent intent = new Intent();
        intent.setAction("DownloadService.answer_poll");
        Bundle bundle = new Bundle();
        bundle.putString("download_url", downloadTask.downUrl);
        long downLen = downloadTask.getDownLen();
        long length = downloadTask.getLength();
        // The counts are clamped first: downLen 250 of length 1000 gives progress 25 and 750
        // remaining, while downLen 1200 of length 1000 raises length to 1200 and gives 100.
        if (downLen < 0) {
            downLen = 0;
        }
        if (length < downLen) {
            length = downLen;
        }
        long remaining = length - downLen;
        int progress = length > 0 ? (int) ((((float) downLen) * 100.0f) / ((float) length)) : 0;
        bundle.putInt("id", Integer.parseInt(downloadTask.id));
        // For ".ts" tasks file_path is the folder, and both byte counts are divided by 1000 and
        // passed through DownloadService.computeTsSize.
        if (downloadTask.name.endsWith(".ts")) {
            bundle.putString("file_path", downloadTask.dir);
            downLen = DownloadService.computeTsSize(downLen / 1000, -1, -1, downloadTask.downUrl, null);
            remaining = DownloadService.computeTsSize(remaining / 1000, -1, -1, downloadTask.downUrl, null);
        } else {
            bundle.putString("file_path", downloadTask.dir + "/" + downloadTask.name);
        }
        bundle.putLong("bytes_occupied", downLen);
        bundle.putLong("bytes_required", remaining);
        bundle.putInt("download_status", downloadTask.getStatus());
        bundle.putInt("download_progress", progress);
        intent.putExtras(bundle);
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }

    /**
     * Targets the platform package installer activity explicitly; if that activity is absent, a
     * toast replaces the crash.
     */
    public static void openPackageInstaller(Context context, String action, Uri uri) {
        if (context != null) {
            Intent intent = new Intent(action, uri);
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClassName("com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity");
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, R.string.tp_err_associated_application_unavailable, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends "notify <target> <message>" to the service.
     */
    public static void notifyDownload(Context context, String target, String message) {
        if (context != null) {
            Intent intent = new Intent(context, DownloadService.class);
            String command = "notify " + target + " " + message;
            Logger.verbose("<DownloadHelper>", "notify()/" + command);
            intent.putExtra("DownloadService", command);
            startServiceSafely(context, intent, true);
        }
    }

    public static void addDownloadTask(Context context, String url, String path, String name) {
        if (context != null) {
            Intent intent = new Intent(context, DownloadService.class);
            // Sends "download <url> <path> <name>"; the parts are joined with single spaces.
            String command = "download " + url + " " + path + " " + name;
            Logger.verbose("<DownloadHelper>", "addTask()/" + command);
            intent.putExtra("DownloadService", command);
            startServiceSafely(context, intent, true);
        }
    }
}
