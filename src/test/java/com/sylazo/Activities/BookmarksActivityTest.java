/*
 * Robolectric tests for the bookmarks screen, backed by the BookmarkStore singleton, which is
 * rebuilt for each test. The tests add bookmarks to the store, open the screen, and tap rows,
 * delete buttons and the snackbar's undo action. They compare the store's contents as a string of
 * URLs joined by spaces. The last test checks that two quick saves reach the default
 * SharedPreferences in the order they were made.
 */
package com.sylazo.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.sylazo.BookmarkStore;
import com.sylazo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The bookmarks screen as the browser's menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksActivityTest {
    private BookmarkStore store;
    private BookmarksActivity activity;
    private Application app;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        // Clearing the static instance makes getInstance build a new store, so no bookmark from an
        // earlier test carries over.
        ReflectionHelpers.setStaticField(BookmarkStore.class, "instance", null);
        store = BookmarkStore.getInstance(app);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void open() {
        activity = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
        idle();
    }

    /**
     * findViewHolderForAdapterPosition only finds rows the list has laid out, which is why open()
     * idles after setup.
     */
    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.bookmarksRecyclerView);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Joins the URLs in store order with single spaces and trims the trailing one; an empty store
     * gives "".
     */
    private String urls() {
        StringBuilder sb = new StringBuilder();
        for (BookmarkStore.Bookmark b : store.getBookmarks()) {
            sb.append(b.url).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void opensABookmark() {
        store.createBookmark("A", "https://a.example/", null);
        store.createBookmark("B", "https://b.example/", null);
        open();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.emptyPlaceholder).getVisibility());
        assertEquals("B", ((TextView) row(1).findViewById(R.id.nameTextView)).getText().toString());
        // A row tap finishes the screen with RESULT_CANCELED plus a "url" extra rather than with
        // RESULT_OK.
        row(1).performClick();
        // The browser takes the URL from a cancelled result
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("https://b.example/", shadowOf(activity).getResultIntent().getStringExtra("url"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapsOnARowBeingRemovedAreIgnored() {
        store.createBookmark("A", "https://a.example/", null);
        store.createBookmark("B", "https://b.example/", null);
        open();
        // The row view is kept after its first delete. Once removed, the row has no adapter
        // position, so the second delete tap and the row tap must do nothing: only B is removed, A
        // stays, and the screen does not finish.
        View b = row(1);
        b.findViewById(R.id.deleteButton).performClick();
        // Before the list lays out again the row has no position
        b.findViewById(R.id.deleteButton).performClick();
        b.performClick();
        idle();
        assertEquals("https://a.example/", urls());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deletesWithUndoBackInPlace() {
        store.createBookmark("A", "https://a.example/", null);
        store.createBookmark("B", "https://b.example/", null);
        store.createBookmark("C", "https://c.example/", null);
        open();
        // Deleting B takes it out of the store at once. Undo puts it back at index 1, between A
        // and C, rather than at the end.
        row(1).findViewById(R.id.deleteButton).performClick();
        idle();
        assertEquals("https://a.example/ https://c.example/", urls());
        assertEquals("Deleted B", ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        activity.findViewById(R.id.snackbar_action).performClick();
        idle();
        assertEquals("https://a.example/ https://b.example/ https://c.example/", urls());
        assertEquals("B", ((TextView) row(1).findViewById(R.id.nameTextView)).getText().toString());

        // The last one gone leaves the empty placeholder
        for (int i = 0; i < 3; i++) {
            row(0).findViewById(R.id.deleteButton).performClick();
            idle();
        }
        assertEquals("", urls());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyPlaceholder).getVisibility());
    }

    @Test
    public void quickChangesAreStoredInTheirOrder() throws Exception {
        // The listener counts writes to the default preferences. The loop waits up to 400 × 25 ms
        // (10 s) for two writes, idling the main looper each round so that callbacks posted there
        // run.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        final int[] writes = {0};
        SharedPreferences.OnSharedPreferenceChangeListener counter = (p, key) -> writes[0]++;
        prefs.registerOnSharedPreferenceChangeListener(counter);
        // A long title makes the first save the slower one
        store.createBookmark(new String(new char[4000000]).replace('\0', 'a'), "https://a.example/", null);
        store.removeBookmark("https://a.example/");
        for (int i = 0; i < 400 && writes[0] < 2; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The stored value must be "[]", the state after the removal, even though the earlier save
        // of the long title was slower to write.
        assertTrue("the later, empty list stays", "[]".equals(prefs.getString("KEY_BOOKMARKS", null)));
    }
}
