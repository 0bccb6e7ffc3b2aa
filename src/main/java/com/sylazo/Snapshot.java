/*
 * Describes one saved file by a formatted capture time, a label, a path and a scroll position, and
 * can test whether that file exists or delete it.
 */
package com.sylazo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Snapshot {

    private String timestamp;
    private String filePath;
    private int index;
    private String label;

    public Snapshot(Date timestamp, String label, String filePath) {
        // Formats in the default locale as abbreviated weekday and month, the day, then 12-hour
        // time with seconds and AM/PM; only the text is kept, not the Date.
        SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM d, h:mm:ss a");
        this.timestamp = formatter.format(timestamp);
        this.label = label;
        // A null path becomes empty so delete and exists can still build a File.
        this.filePath = (filePath == null) ? "" : filePath;
    }

    public String getTimestamp() {
        return timestamp;
    }


    /**
     * Unlike the constructor, this setter stores null as given.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setScroll(int scroll) {
        this.index = scroll;
    }

    public int getScroll() {
        return index;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getLabel() {
        return label;
    }

    public void delete() {
        File file = new File(filePath);
        file.delete();
        filePath = "";
    }

    public boolean exists() {
        File file = new File(filePath);
        return file.exists();
    }
}
