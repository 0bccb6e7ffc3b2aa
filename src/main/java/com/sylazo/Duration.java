/*
 * Stores a span as four integers, seconds, minutes, hours and days at indexes 0 to 3, and turns
 * them into a total in seconds or milliseconds or into English text. toString converts the parts
 * to strings and reuses the static formatter, which callers can also apply directly to text
 * fields.
 */
package com.sylazo;

import android.text.TextUtils;

public class Duration {
    private int[] parts;

    public Duration() {
        this.parts = new int[4];
    }

    /**
     * The weights are 1, 60, 3600 and 86400: {"30","2","1","0"} gives 30 + 120 + 3600 = 3750. A
     * non-numeric part throws NumberFormatException.
     */
    public static int parseSeconds(String[] parts) {
        return (((Integer.parseInt(parts[0]) + (Integer.parseInt(parts[1]) * 60)) + (Integer.parseInt(parts[2]) * 3600)) + (Integer.parseInt(parts[3]) * 86400));
    }

    public static String formatDuration(String[] parts) {
        return buildDurationText(parts);
    }

    /**
     * Joins the non-zero units, days first, with commas and singular or plural names: the parts
     * above give "1 hour, 2 minutes, 30 seconds", and all zeros give "Instant".
     */
    private static String buildDurationText(String[] parts) {
        String text = "";
        int days = Integer.parseInt(parts[3]);
        int hours = Integer.parseInt(parts[2]);
        int minutes = Integer.parseInt(parts[1]);
        int seconds = Integer.parseInt(parts[0]);
        if (days > 0) {
            text = text + days + (days == 1 ? " day" : " days");
        }
        if (hours > 0) {
            if (!TextUtils.isEmpty(text)) {
                text = text + ", ";
            }
            text = text + hours + (hours == 1 ? " hour" : " hours");
        }
        if (minutes > 0) {
            if (!TextUtils.isEmpty(text)) {
                text = text + ", ";
            }
            text = text + minutes + (minutes == 1 ? " minute" : " minutes");
        }
        if (seconds > 0) {
            if (!TextUtils.isEmpty(text)) {
                text = text + ", ";
            }
            text += seconds + (seconds == 1 ? " second" : " seconds");
        }
        if (TextUtils.isEmpty(text)) {
            return text + "Instant";
        }
        return text;
    }

    public void setParts(int[] parts) {
        this.parts = parts;
    }

    public int[] getParts() {
        return this.parts;
    }

    public int getSeconds() {
        int seconds;
        synchronized (this.parts) {
            seconds = (this.parts[0] + (this.parts[1] * 60)) + (this.parts[2] * 3600) + (this.parts[3] * 86400);
        }
        return seconds;
    }

    /**
     * The int product wraps once the total passes 2,147,483 seconds, a little under 25 days.
     */
    public int getMillis() {
        int millis;
        synchronized (this.parts) {
            millis = getSeconds() * 1000;
        }
        return millis;
    }

    public String toString() {
        String[] strings = new String[this.parts.length];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = this.parts[i] + "";
        }
        return formatDuration(strings);
    }
}
