/*
 * Robolectric tests for the beacon model and its storage. They share the application context and
 * the BeaconManager singleton, whose list is emptied before every test. The tests cover encrypted
 * save and load, rejection of altered stored text, keyword and regex filters, number rules,
 * durations and time ranges, sorting, removal with id reuse, and removal and sorting waiting on
 * the list's lock.
 */
package com.sylazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The model and storage core: saving and loading beacons, and the rules the checks rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    private Context context;
    private BeaconManager manager;

    @Before
    public void setUp() {
        context = ApplicationProvider.getApplicationContext();
        manager = BeaconManager.getInstance();
        // The manager is a singleton that outlives each test, so without this reset the beacons
        // added by an earlier test would still be in the list.
        manager.setBeacons(new ArrayList<Beacon>());
    }

    private static Beacon beacon(String name) {
        // The last entry of the list is what getLatestUrl reports, so every beacon built here
        // reports "#main". Its status message starts as "Created".
        return new Beacon(name, "https://example.org/" + name, new ArrayList<>(Arrays.asList("click", "#main")), "Created", "agent");
    }

    @Test
    public void savedBeaconsLoadBackEncrypted() throws Exception {
        Beacon b = beacon("prices");
        b.getWhitelist().getKeywords().add("sale");
        // The parts run seconds, minutes, hours, days: {0, 5, 1, 0} means 5 minutes and 1 hour,
        // which reads back below as "1 hour, 5 minutes".
        b.setDuration(new int[]{0, 5, 1, 0});
        b.setSettings(new NotificationSettings(context));
        manager.addBeacon(b);
        AlertStorage.saveAlerts(context);
        String stored = null;
        // saveAlerts is not taken to have written the preference by the time it returns, so this
        // polls up to 200 times 25 ms, which is about 5 s. If nothing is written, stored stays
        // null and the next line fails.
        for (int i = 0; i < 200 && stored == null; i++) {
            Thread.sleep(25);
            stored = PreferenceManager.getDefaultSharedPreferences(context).getString("Alerts", null);
        }
        // The beacon's name must not show in the stored string, so the JSON cannot have been
        // written as plain text.
        assertFalse("stored encrypted", stored.contains("prices"));
        List<Beacon> loaded = AlertStorage.loadAlerts(context);
        assertEquals(1, loaded.size());
        Beacon back = loaded.get(0);
        assertEquals("prices", back.getName());
        assertEquals("#main", back.getLatestUrl());
        assertEquals("1 hour, 5 minutes", back.getDurationText());
        assertTrue(back.passesWhitelist("big sale today"));
        assertEquals("Created", back.getLatestStatusMessage());
    }

    @Test
    public void nothingStoredLoadsAsNull() {
        // With no "Alerts" preference, loading gives null rather than an empty list.
        assertNull(AlertStorage.loadAlerts(context));
    }

    @Test
    public void tamperedStorageFailsDecryption() {
        String stored = AlertStorage.encrypt("[]");
        String[] parts = stored.split(":");
        // The encrypted form has three colon-separated parts. Swapping the last four characters of
        // the third for "AAA=" must make decrypt return "", while the untouched string still
        // decrypts to "[]".
        String tampered = parts[0] + ":" + parts[1] + ":" + parts[2].substring(0, parts[2].length() - 4) + "AAA=";
        assertEquals("", AlertStorage.decrypt(tampered));
        assertEquals("[]", AlertStorage.decrypt(stored));
    }

    @Test
    public void keywordFilterAndBeaconLists() {
        Beacon b = beacon("b");
        // Empty keyword and regex lists let every text through both filters.
        assertTrue("no whitelist rules pass all", b.passesWhitelist("anything"));
        assertTrue("no blacklist rules pass all", b.passesBlacklist("anything"));
        b.getWhitelist().getKeywords().add("Sold");
        // The keyword "Sold" matches "sold out", so keyword matching ignores case.
        assertTrue(b.passesWhitelist("it is sold out"));
        assertFalse(b.passesWhitelist("in stock"));
        b.getBlacklist().getRegexes().add("err(or)?\\s\\d+");
        // The regex matches "error 404", so that text fails the blacklist.
        assertFalse(b.passesBlacklist("error 404"));
        assertTrue(b.passesBlacklist("all good"));
    }

    @Test
    public void numberWatchersDecideNavigationRules() {
        Beacon b = beacon("n");
        assertTrue("no rules pass", b.passesNavigationRules("price 5"));
        InputValidator below = new InputValidator();
        below.setType(0);
        below.setUseSimpleCheck(true);
        below.setMaxValue("10");
        b.getNavigationRules().getAnyRules().add(below);
        // One any-rule with max 10: "1,234.5 or 7" passes because 7 is at most 10. In "12 or 15"
        // every number is above 10, so it fails.
        assertTrue(b.passesNavigationRules("now 1,234.5 or 7"));
        assertFalse(b.passesNavigationRules("now 12 or 15"));

        InputValidator range = new InputValidator();
        range.setType(1);
        range.setUseSimpleCheck(true);
        range.setRangeMode(true);
        range.setMinValue("3");
        range.setMaxValue("5");
        // Range mode includes both ends: 3 and 5 pass, 6 does not.
        assertTrue(range.validate("3"));
        assertTrue(range.validate("5"));
        assertFalse(range.validate("6"));
        range.setAllowEmpty(true);
        // With allowEmpty set, 6 passes even though it is outside the range.
        assertTrue(range.validate("6"));
        assertFalse("text that is no number fails", below.validate("ten"));

        InputValidator anyDigits = new InputValidator();
        anyDigits.pattern = "\\d*";
        anyDigits.setUseSimpleCheck(true);
        anyDigits.setMaxValue("10");
        RuleMatcher rules = new RuleMatcher();
        rules.getAnyRules().add(anyDigits);
        assertTrue("a pattern that matches empty text ends", rules.matches("now 7"));
    }

    @Test
    public void durationsAndTimeRanges() {
        Duration d = new Duration();
        // A duration with all parts at zero prints as "Instant".
        assertEquals("Instant", d.toString());
        d.setParts(new int[]{1, 0, 0, 2});
        assertEquals("2 days, 1 second", d.toString());
        // 2 days and 1 second is 2 × 86400 + 1 = 172801 seconds.
        assertEquals(2 * 86400 + 1, d.getSeconds());
        // The strings parse as 30 s + 2 min + 1 h = 30 + 120 + 3600 = 3750 seconds.
        assertEquals(3750, Duration.parseSeconds(new String[]{"30", "2", "1", "0"}));

        Calendar start = Calendar.getInstance();
        start.add(Calendar.HOUR_OF_DAY, -1);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.HOUR_OF_DAY, 1);
        // Now falls between one hour ago and one hour ahead. With the ends swapped, the range runs
        // from an hour ahead to an hour ago on the next day, so it does not contain now.
        assertTrue(TimeRange.isNowInRange((Calendar) start.clone(), (Calendar) end.clone()));
        assertFalse("an overnight range excluding now", TimeRange.isNowInRange(end, start));
    }

    @Test
    public void sortingAndRemoval() throws Exception {
        Beacon older = beacon("zeta");
        Beacon newer = beacon("alpha");
        // The created field has no setter here, so reflection sets it. The older date goes on
        // "zeta" so that name order and date order disagree.
        java.lang.reflect.Field created = Beacon.class.getDeclaredField("created");
        created.setAccessible(true);
        created.set(older, "Mon Mar 2, 9:00:00 AM");
        created.set(newer, "Fri Mar 6, 9:00:00 AM");
        manager.addBeacon(older);
        manager.addBeacon(newer);
        manager.sortByName();
        assertEquals("alpha", manager.getBeacon(0).getName());
        manager.sortByDate();
        // By date, the oldest comes first: zeta, created on Mar 2.
        assertEquals("zeta", manager.getBeacon(0).getName());
        manager.sortByNewest();
        assertEquals("newest first", "alpha", manager.getBeacon(0).getName());

        File page = File.createTempFile("page", ".mht");
        older.getLog().addSnapshot(new Snapshot(new Date(), "text", page.getPath()));
        int olderId = older.getId();
        // Removing a beacon also deletes the snapshot files in its log from disk.
        manager.removeBeacon(older);
        assertFalse("snapshot file deleted", page.exists());
        assertNull(manager.findBeacon(olderId));
        Beacon again = beacon("again");
        manager.addBeacon(again);
        assertEquals("freed id reused", olderId, again.getId());
        // A newly added beacon reports status 3.
        assertEquals(3, manager.getStatus(again.getId()));
    }

    @Test
    public void removingAndSortingWaitForTheListLock() throws Exception {
        final Beacon zeta = beacon("zeta");
        manager.addBeacon(zeta);
        manager.addBeacon(beacon("alpha"));
        List<Beacon> list = manager.getBeacons();
        Thread sort = new Thread(() -> manager.sortByName());
        Thread remove = new Thread(() -> manager.removeBeacon(zeta));
        // Holding the list's monitor here must block both threads for their 300 ms joins. After
        // the block ends, both finish: alpha is first and one beacon is left.
        synchronized (list) {
            sort.start();
            remove.start();
            sort.join(300);
            remove.join(300);
            assertEquals("no removal while the list is held", 2, list.size());
            assertEquals("no sort while the list is held", "zeta", list.get(0).getName());
        }
        sort.join();
        remove.join();
        assertEquals("alpha", manager.getBeacon(0).getName());
        assertEquals(1, manager.getBeaconCount());
    }
}
