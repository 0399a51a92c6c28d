/*
 * Describes an item that can be fetched from a URL and stored locally, with an integer status
 * code, a file path, a read flag and a save call.
 */
package com.alberen.barbarawi.data;

public interface Downloadable {

    public static final int AVAILABLE = 1;
    public static final int NOT_AVAILABLE = 2;
    public static final int DOWNLOADING = 3;

    public void setStatus(int value);
    public void setFilePath(String path);
    public String getFilePath();
    public String getStatus();
    public String getFileURL();
    public String getFileTitle();
    public void setRead(boolean val);
    public void saveData();

}
