/*
 * Keeps the app-wide list of beacons together with per-id maps of status codes and last-check
 * times, and tells registered BeaconListener objects about changes. Each mutation calls
 * notifyStatusChanged or notifyBeaconsChanged, which post one callback per listener to the Handler
 * made on the first getInstance. Listeners therefore run later on that Handler's thread, not
 * inside the caller's lock. loadBeacons must run before getStatusString, since it loads the status
 * text array. The list and the two maps each lock on their own object, and their getters hand out
 * the live collections rather than copies.
 */
package com.sylazo;

import android.content.Context;
import android.os.Handler;

import com.sylazo.Activities.AlertDetailsActivity;
import com.sylazo.Activities.MainActivity;
import com.sylazo.listeners.BeaconListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BeaconManager {
    /**
     * Created together with the singleton; new Handler() binds to the Looper of the thread making
     * the first getInstance call, so that thread must have one.
     */
    private static Handler handler;
    private static BeaconManager instance;
    private List<Beacon> beacons;
    private SimpleDateFormat dateFormat;
    private ArrayList<BeaconListener> listeners;
    private Map<Integer, Long> lastChecked;
    private Map<Integer, Integer> statuses;
    /**
     * Filled by loadBeacons from resources; getStatusString reads index 5 for every negative code.
     */
    private String[] statusStrings;

    static {
        instance = null;
    }

    protected BeaconManager() {
        this.beacons = new ArrayList();
        this.statuses = new HashMap();
        this.lastChecked = new HashMap();
        this.dateFormat = new SimpleDateFormat("EEE MMM d, h:mm:ss a", Locale.ENGLISH);
        this.listeners = new ArrayList();
    }

    /**
     * The synchronized method and the inner block both lock BeaconManager.class, so only the first
     * call builds the instance and its Handler.
     */
    public static synchronized BeaconManager getInstance() {
        BeaconManager beaconManager;
        synchronized (BeaconManager.class) {
            if (instance == null) {
                instance = new BeaconManager();
                handler = new Handler();
            }
            beaconManager = instance;
        }
        return beaconManager;
    }

    /**
     * Returns the smallest non-negative id not held by any beacon, so freed ids are reused: with
     * ids 0, 1 and 3 in use, the result is 2.
     */
    private int nextFreeId() {
        int id = 0;
        if (this.beacons.size() == 0) {
            return 0;
        }
        List<Integer> ids = getBeaconIds();
        while (ids.contains(id)) {
            id++;
        }
        return id;
    }

    public Beacon getBeacon(int position) {
        return this.beacons.get(position);
    }

    /**
     * Code 1 tells listeners a status changed; the listeners lock is taken while the statuses lock
     * is still held.
     */
    public void setStatus(int id, int status) {
        synchronized (this.statuses) {
            this.statuses.put(id, status);
            notifyStatusChanged(id, 1);
        }
    }

    /**
     * Code 0 tells listeners a last-checked time changed.
     */
    public void setLastChecked(int id, long timestamp) {
        synchronized (this.lastChecked) {
            this.lastChecked.put(id, timestamp);
            notifyStatusChanged(id, 0);
        }
    }

    /**
     * A new beacon starts with last-checked 0 and status 3; listeners get a per-id change for each
     * value and then a full refresh.
     */
    public void addBeacon(Beacon beacon) {
        synchronized (this.beacons) {
            int id = nextFreeId();
            beacon.setId(id);
            this.beacons.add(beacon);
            setLastChecked(id, 0);
            setStatus(id, 3);
            notifyBeaconsChanged();
        }
    }

    public void addListener(BeaconListener listener) {
        synchronized (this.listeners) {
            if (!this.listeners.contains(listener)) {
                this.listeners.add(listener);
            }
        }
    }

    /**
     * Refills the existing list object instead of replacing it, so references obtained from
     * getBeacons stay current.
     */
    public void setBeacons(List<Beacon> beacons) {
        synchronized (this.beacons) {
            this.beacons.clear();
            this.beacons.addAll(beacons);
            notifyBeaconsChanged();
        }
    }

    /**
     * Only ids missing from the maps get the defaults, so values already recorded for reloaded ids
     * are kept. The status strings load even when beacons is null.
     */
    public void loadBeacons(List<Beacon> beacons, Context context) {
        if (beacons != null) {
            setBeacons(beacons);
            for (Beacon beacon : beacons) {
                if (!getLastCheckedMap().containsKey(beacon.getId())) {
                    setLastChecked(beacon.getId(), 0);
                }
                if (!getStatuses().containsKey(beacon.getId())) {
                    setStatus(beacon.getId(), 3);
                }
            }
        }
        this.statusStrings = context.getResources().getStringArray(R.array.status_strings);
    }

    /**
     * An id with no entry yields null, and unboxing that null throws NullPointerException.
     */
    public int getStatus(int id) {
        int intValue;
        synchronized (this.statuses) {
            intValue = this.statuses.get(id);
        }
        return intValue;
    }

    public List<Beacon> getBeacons() {
        List<Beacon> list;
        synchronized (this.beacons) {
            list = this.beacons;
        }
        return list;
    }

    /**
     * The callback is posted rather than called, so it runs after this method returns, once for
     * each listener registered at posting time.
     */
    public void notifyStatusChanged(int id, int code) {
        synchronized (this.listeners) {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                final BeaconListener listener = (BeaconListener) it.next();
                handler.post(new Runnable() {
                    public void run() {
                        listener.onBeaconChanged(id, code);
                    }
                });
            }
        }
    }

    /**
     * The log's files are deleted first; listeners then learn of the removal through code 4 and
     * the removed beacon's id.
     */
    public synchronized void removeBeacon(Beacon beacon) {
        beacon.getLog().deleteAllFiles();
        synchronized (this.beacons) {
            this.beacons.remove(beacon);
        }
        notifyStatusChanged(beacon.getId(), 4);
    }

    public void removeListener(BeaconListener listener) {
        synchronized (this.listeners) {
            if (this.listeners.contains(listener)) {
                this.listeners.remove(listener);
            }
        }
    }

    public int getBeaconCount() {
        int size;
        synchronized (this.beacons) {
            size = this.beacons.size();
        }
        return size;
    }

    /**
     * As with getStatus, an id with no entry throws NullPointerException on unboxing.
     */
    public long getLastChecked(int id) {
        long longValue;
        synchronized (this.lastChecked) {
            longValue = this.lastChecked.get(id);
        }
        return longValue;
    }

    /**
     * A status past the end of the array throws ArrayIndexOutOfBoundsException; before loadBeacons
     * the array is null and the lock itself throws.
     */
    public String getStatusString(int status) {
        String str;
        synchronized (this.statusStrings) {
            if (status < 0) {
                str = this.statusStrings[5];
            } else {
                str = this.statusStrings[status];
            }
        }
        return str;
    }

    public Map<Integer, Integer> getStatuses() {
        Map<Integer, Integer> map;
        synchronized (this.statuses) {
            map = this.statuses;
        }
        return map;
    }

    /**
     * Returns the list position of the beacon with this id, which is the index getBeacon takes, or
     * -1 when none matches.
     */
    public synchronized int indexOfBeacon(int id) {
        synchronized (this.beacons) {
            for (Beacon beacon : this.beacons) {
                if (beacon.getId() == id) {
                    return this.beacons.indexOf(beacon);
                }
            }
            return -1;
        }
    }

    public Map<Integer, Long> getLastCheckedMap() {
        Map<Integer, Long> map;
        synchronized (this.lastChecked) {
            map = this.lastChecked;
        }
        return map;
    }

    /**
     * Returns null when no beacon has the id.
     */
    public synchronized Beacon findBeacon(int id) {
        synchronized (this.beacons) {
            Iterator it = this.beacons.iterator();
            while (it.hasNext()) {
                Beacon beacon = (Beacon) it.next();
                if (beacon.getId() == id) {
                    return beacon;
                }
            }
            return null;
        }
    }

    /**
     * Removing through the iterator keeps the loop valid, where List.remove would throw
     * ConcurrentModificationException; each beacon's files are deleted and code 4 is sent for its
     * id.
     */
    public void removeAllBeacons() {
        synchronized (this.beacons) {
            Iterator<Beacon> iterator = this.beacons.iterator();
            while (iterator.hasNext()) {
                Beacon b = iterator.next();
                b.getLog().deleteAllFiles();
                iterator.remove();
                notifyStatusChanged(b.getId(), 4);
            }
        }
    }

    public void notifyBeaconsChanged() {
        synchronized (this.listeners) {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                final BeaconListener listener = (BeaconListener) it.next();
                handler.post(new Runnable() {
                    public void run() {
                        listener.onRefresh();
                    }
                });
            }
        }
    }

    /**
     * True as soon as one beacon has notifications on; an empty list gives false.
     */
    public boolean anyNotificationsEnabled() {
        synchronized (this.beacons) {
            for (Beacon beacon : this.beacons) {
                if (beacon.isNotificationsEnabled()) {
                    return true;
                }
            }
            return false;
        }
    }

    public boolean hasActiveBeacon() {
        synchronized (this.statuses) {
            for (Map.Entry<Integer, Integer> entry : this.statuses.entrySet()) {
                // Returns true when any status differs from 3.
                if (entry.getValue() != 3) {
                    return true;
                }
            }
            return false;
        }
    }

    public void sortByNewest() {
        // Sorts by creation date, then reverses the list, so the newest beacons come first.
        synchronized (this.beacons) {
            sortByDate();
            Collections.reverse(this.beacons);
        }
    }

    /**
     * Orders by parsed creation time, oldest first.
     */
    public void sortByDate() {
        synchronized (this.beacons) {
            Collections.sort(this.beacons, new Comparator<Beacon>() {
                public int compareBeacons(Beacon a, Beacon b) {
                    // Both calendars start at the current time. A parse failure is printed and
                    // leaves them as they are: if a's text fails, b's is never parsed and the two
                    // compare equal; if only b's fails, b counts as now.
                    Calendar a_cal = Calendar.getInstance();
                    Calendar b_cal = (Calendar) a_cal.clone();
                    try {
                        // The pattern matches the one Beacon writes and has no year, so beacons
                        // created in different years are ordered by month, day and time alone.
                        a_cal.setTime(BeaconManager.this.dateFormat.parse(a.getCreated()));
                        b_cal.setTime(BeaconManager.this.dateFormat.parse(b.getCreated()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    return a_cal.compareTo(b_cal);
                }

                @Override
                public int compare(Beacon lhs, Beacon rhs) {
                    return compareBeacons(lhs, rhs);
                }
            });
        }
    }

    public void sortByName() {
        synchronized (this.beacons) {
            Collections.sort(this.beacons, new Comparator<Beacon>() {
                public int compareBeacons(Beacon a, Beacon b) {
                    // String.compareTo is case-sensitive, so every upper-case initial sorts before
                    // any lower-case one: "Zeta" comes before "alpha".
                    return a.getName().compareTo(b.getName());
                }

                @Override
                public int compare(Beacon lhs, Beacon rhs) {
                    return compareBeacons(lhs, rhs);
                }
            });
        }
    }

    /**
     * Builds a fresh list in list order, so callers can keep it without holding the beacons lock.
     */
    public List<Integer> getBeaconIds() {
        List<Integer> ids;
        synchronized (this.beacons) {
            ids = new ArrayList();
            for (Beacon beacon : this.beacons) {
                ids.add(beacon.getId());
            }
        }
        return ids;
    }

    /**
     * A registered listener that is one of these two activities counts as a screen in view.
     */
    public boolean hasVisibleScreen() {
        synchronized (this.listeners) {
            for (BeaconListener l : this.listeners) {
                if ((l instanceof MainActivity) || (l instanceof AlertDetailsActivity)) {
                    return true;
                }
            }
            return false;
        }
    }
}
