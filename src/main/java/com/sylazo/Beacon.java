/*
 * Holds one beacon's configuration and history: name, note, URL list, a Duration, per-beacon
 * notification settings, keyword and rule filters, and a snapshot log whose counter tracks unread
 * changes. The constructor seeds the log with a first snapshot carrying the given message. It also
 * stamps the creation time as text, which BeaconManager later parses back with the same pattern to
 * sort by date. The three pass methods combine each filter's rule count with its matches result to
 * accept or reject a URL. The screenshot is stored as an encoded string and turned back into a
 * Bitmap on each read.
 */
package com.sylazo;

import android.graphics.Bitmap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Beacon {
    private SnapshotList log;
    private NotificationSettings settings;
    private String created;
    private KeywordFilter blacklist;
    private KeywordFilter whitelist;
    private RuleMatcher navigationRules;
    private Duration duration;
    private String label;
    /**
     * Starts at 0; BeaconManager.addBeacon replaces it with the smallest id not yet in use.
     */
    private int id;
    private int status;
    private String name;
    private String note;
    private String url;
    private List<String> urls;
    private boolean notificationsOn;
    private String screenshot;
    private int browsingMode;

    /**
     * The urls list is stored as given, not copied, so the caller and this beacon share later
     * changes to it; getLatestUrl reads its last element.
     */
    public Beacon(String name, String url, List<String> urls, String message, String label) {
        this.note = "";
        this.screenshot = "";
        this.urls = new ArrayList();
        this.status = 1;
        this.notificationsOn = true;
        this.duration = new Duration();
        this.log = new SnapshotList();
        this.whitelist = new KeywordFilter();
        this.blacklist = new KeywordFilter();
        this.navigationRules = new RuleMatcher();
        this.name = name;
        this.url = url;
        this.urls = urls;
        this.label = label;
        this.log.addSnapshot(new Snapshot(new Date(), message, null));
        // The pattern has no year, so text parsed back with it yields 1970 dates, and only month,
        // day and time of day survive a round trip.
        this.created = new SimpleDateFormat("EEE MMM d, h:mm:ss a", Locale.ENGLISH).format(new Date());
    }

    public Snapshot getLogEntry(int position) {
        return this.log.getSnapshot(position);
    }

    public void resetUnreadCount() {
        // The counter read by getUnreadCount drives the unread-changes count in notifications.
        this.log.resetCounter();
    }

    /**
     * Encodes at once, so the field is always a string; getScreenshot decodes a new Bitmap on
     * every call.
     */
    public void setScreenshot(Bitmap screenshot) {
        this.screenshot = BitmapCodec.encodeBitmap(screenshot);
    }

    public void setSettings(NotificationSettings settings) {
        this.settings = settings;
    }

    public void setRetentionPolicy(String policy) {
        this.log.setRetentionPolicy(policy);
    }

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }

    public void setBrowsingMode(int browsingMode) {
        this.browsingMode = browsingMode;
    }

    public void setNotificationsOn(boolean notificationsOn) {
        this.notificationsOn = notificationsOn;
    }

    public void setDuration(int[] parts) {
        this.duration.setParts(parts);
    }

    public void incrementUnreadCount() {
        this.log.increment();
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getUnreadCount() {
        return this.log.getCounter();
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SnapshotList getLog() {
        return this.log;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public NotificationSettings getSettings() {
        return this.settings;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Snapshot getLatestEntry() {
        return this.log.getNewest();
    }

    // Without rules, passes only when the filter does not match.
    public boolean passesWhitelist(String url) {
        return whitelist.ruleCount() > 0 == whitelist.matches(url);
    }

    public String getRetentionPolicy() {
        return this.log.getRetentionPolicy();
    }

    /**
     * Without rules every URL passes; with rules, a match rejects the URL.
     */
    public boolean passesBlacklist(String url) {
        if (this.blacklist.ruleCount() <= 0 || !this.blacklist.matches(url)) {
            return true;
        }
        return false;
    }

    public String getCreated() {
        return this.created;
    }

    /**
     * With no rules every URL passes; otherwise RuleMatcher.matches decides, using any or sequence
     * matching according to its mode.
     */
    public boolean passesNavigationRules(String url) {
        if (this.navigationRules.getRuleCount() > 0) {
            return this.navigationRules.matches(url);
        }
        return true;
    }

    /**
     * Reads the newest snapshot's label; the constructor adds a first snapshot, so a new beacon
     * has one to return.
     */
    public String getLatestStatusMessage() {
        return this.log.getNewest().getLabel();
    }

    public String getLatestUrl() {
        // Returns the last element of urls; an empty list throws IndexOutOfBoundsException.
        return this.urls.get(this.urls.size() - 1);
    }

    public Bitmap getScreenshot() {
        return BitmapCodec.decodeBitmap(this.screenshot);
    }

    public String getNote() {
        return this.note;
    }

    public int getDurationSeconds() {
        return this.duration.getSeconds();
    }

    public int getDurationMillis() {
        return this.duration.getMillis();
    }

    public RuleMatcher getNavigationRules() {
        return this.navigationRules;
    }

    /**
     * Returns Duration's own array, so writing into it changes this beacon's duration.
     */
    public int[] getDurationParts() {
        return this.duration.getParts();
    }

    public KeywordFilter getWhitelist() {
        return this.whitelist;
    }

    public KeywordFilter getBlacklist() {
        return this.blacklist;
    }

    public String getName() {
        return this.name;
    }

    public String getUrl() {
        return this.url;
    }

    public boolean isNotificationsEnabled() {
        return this.notificationsOn;
    }

    public List<String> getUrls() {
        return this.urls;
    }

    public int getStatus() {
        return this.status;
    }

    public int getId() {
        return this.id;
    }

    public String getDurationText() {
        return this.duration.toString();
    }
}
