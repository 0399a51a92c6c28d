package com.alberen.barbarawi.data;

import com.alberen.barbarawi.AppMain;
import com.alberen.barbarawi.utils.PreferenceSaver;
import com.google.gson.annotations.SerializedName;

/**
 * An audio item, read by Gson from the audios endpoint: a WordPress post (id, slug,
 * title.rendered) plus the URL of its audio file. Status, local path and read flag are kept in
 * AppMain's PreferenceSaver under the audio's id, so the same audio fetched again reports them.
 */
public class WPAudio implements Downloadable {

    private int id;
    private String slug;
    private Title title;
    @SerializedName("audio_url")
    private String audioUrl;

    /**
     * -1 means no progress bar. Transient fields are neither read nor written by Gson.
     */
    private transient int download = -1;
    /**
     * Makes load() read the preferences once per instance. Later changes stay in memory until
     * saveData.
     */
    private transient boolean loaded;
    private transient int status;
    private transient String filePath;
    private transient boolean read;

    static class Title {
        String rendered;
    }

    /**
     * Lazy because Gson sets id after the object is built, so the preferences cannot be read
     * earlier.
     */
    private void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        PreferenceSaver pref = AppMain.getInstance().getPref();
        // Keys carry the id, e.g. id 543 gives "audio_status_543".
        status = pref.getInt("audio_status_" + id, NOT_AVAILABLE);
        filePath = pref.getData("audio_path_" + id, null);
        read = Boolean.parseBoolean(pref.getData("audio_read_" + id, "false"));
    }

    @Override
    public void saveData() {
        // Loads first so that fields never set on this instance are written back as stored, not as
        // defaults.
        load();
        PreferenceSaver pref = AppMain.getInstance().getPref();
        pref.saveInt("audio_status_" + id, status);
        pref.saveData("audio_path_" + id, filePath);
        pref.saveData("audio_read_" + id, String.valueOf(read));
    }

    @Override
    public void setStatus(int value) {
        load();
        status = value;
    }

    @Override
    public String getStatus() {
        load();
        return String.valueOf(status);
    }

    @Override
    public void setFilePath(String path) {
        load();
        filePath = path;
    }

    @Override
    public String getFilePath() {
        load();
        return filePath;
    }

    @Override
    public void setRead(boolean val) {
        load();
        read = val;
    }

    @Override
    public String getFileURL() {
        return audioUrl;
    }

    @Override
    public String getFileTitle() {
        // Falls back to slug only when the title object is absent. A title with no rendered text
        // gives null.
        return title == null ? slug : title.rendered;
    }

    /**
     * Download progress in percent shown in the list; -1 means no bar.
     */
    public int getDownload() {
        return download;
    }

    public void setDownload(int download) {
        this.download = download;
    }
}
