package com.valranex.download;

/**
 * One download that DownloadMgr tracks: the game's name (id), its URL and the last percent reported.
 */
public class DownloadState {
    public String id;
    public String url;
    public double per = 0;

    public DownloadState(String id, String url) {
        this.id = id;
        this.url = url;
    }

    @Override
    public String toString() {
        return id + " : " + url + " (" + per + "%)";
    }
}
