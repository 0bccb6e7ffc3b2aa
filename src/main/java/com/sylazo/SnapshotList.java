package com.sylazo;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered list of snapshots, oldest first and newest last, plus a counter and a retention policy
 * label.
 */
public class SnapshotList {

    private String retentionPolicy = "Keep newest only";
    private List<Snapshot> snapshots = new ArrayList<>();
    private int counter = 0;

    public SnapshotList() {
    }

    public Snapshot getSnapshot(int i) {
        return snapshots.get(i);
    }


    public void increment() {
        counter += 1;
    }

    public void addSnapshot(Snapshot snapshot) {
        snapshots.add(snapshot);
    }

    public void setRetentionPolicy(String retentionPolicy) {
        this.retentionPolicy = retentionPolicy;
    }

    public void trim(boolean allowZero) {
        // Snapshots are appended, so index 0 is always the oldest; on an empty list count is -1
        // and the loop does nothing.
        int count = snapshots.size() - 1; //remove all but the newest snapshot

        for (int i = 0; i < count; i++) {
            // Each removal also deletes the snapshot's file.
            removeSnapshot(0);
        }

        //if allowZero is true then the last remaining snapshot is removed too
        if (getSize() == 1 && allowZero) {
            removeSnapshot(0);
        }
    }

    /**
     * Marks the watched page as changed: the logbook is cleared, every snapshot and its file, so
     * the new page's snapshot replaces it.
     */
    public void setEdited(boolean edited) {
        if (edited) {
            trim(true);
        }
    }

    public void resetCounter() {
        counter = 0;
    }

    public void removeSnapshot(int i) {

        //delete file
        snapshots.get(i).delete();
        // The file is deleted before the entry is dropped so no file is left without an entry.
        snapshots.remove(i);
    }

    public int getCounter() {
        return counter;
    }

    public String getRetentionPolicy() {
        return retentionPolicy;
    }

    public Snapshot getNewest() {
        // Throws on an empty list.
        return snapshots.get(snapshots.size() - 1);
    }


    /**
     * Deletes the files but keeps the entries, whose paths are then empty.
     */
    public void deleteAllFiles() {
        for (Snapshot s : snapshots) {
            s.delete();
        }
    }

    public int getSize() {
        return snapshots.size();
    }

    public boolean hasFiles() {
        return countExistingFiles() > 0;
    }

    public int countExistingFiles() {
        int count = 0;
        for (Snapshot s : snapshots) {
            if (s.exists()) {
                count += 1;
            }
        }
        return count;
    }
}
