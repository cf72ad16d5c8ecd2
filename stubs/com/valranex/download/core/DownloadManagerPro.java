/*
 * STAND-IN for the download library, which can't be had: a small working replacement with only
 * what DownloadMgr calls. It downloads each task over HTTP or HTTPS on a pool of maxTasks threads
 * into the folder, as the task's name plus the URL's file extension. It never pauses and never
 * rebuilds a file from chunks; every task overwrites its file.
 */
package com.valranex.download.core;

import android.content.Context;

import com.valranex.download.report.listener.DownloadManagerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManagerPro {

    private String folder;
    private DownloadManagerListener listener;
    private ExecutorService pool;
    // A task's id is its index: {saveName, url}.
    private final List<String[]> tasks = new ArrayList<String[]>();

    public DownloadManagerPro(Context context) {
    }

    public void init(String folder, int maxTasks, DownloadManagerListener listener) {
        new File(folder).mkdirs();
        this.folder = folder;
        this.listener = listener;
        this.pool = Executors.newFixedThreadPool(maxTasks);
    }

    public synchronized int addTask(String saveName, String url, boolean overwrite, boolean priority) {
        tasks.add(new String[] {saveName, url});
        return tasks.size() - 1;
    }

    /**
     * Throws at once for an unknown task or a URL that is not http(s); the download itself runs
     * later and reports through the listener.
     */
    public void startDownload(final int id) throws IOException {
        String[] task;
        synchronized (this) {
            if (id < 0 || id >= tasks.size()) throw new IOException("No task " + id);
            task = tasks.get(id);
        }
        final URL url = new URL(task[1]);
        if (!url.getProtocol().startsWith("http")) throw new IOException("Not http(s): " + url);
        String path = url.getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String extension = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.'));
        final File file = new File(folder, task[0] + extension);

        pool.execute(new Runnable() {
            public void run() {
                download(id, url, file);
            }
        });
    }

    private void download(long id, URL url, File file) {
        listener.OnDownloadStarted(id);
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            long length = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    listener.onDownloadProcess(id, length > 0 ? done * 100.0 / length : 0, done);
                }
            }
        } catch (IOException e) {
            file.delete();
            listener.connectionLost(id);
            return;
        }
        listener.OnDownloadFinished(id);
        listener.OnDownloadCompleted(id);
    }
}
