/*
 * Shows the stored bookmarks in a list and lets the user open one or delete it with an undo
 * option. Deletes come from the adapter's delete button or from a horizontal swipe, and both go
 * through deleteBookmark. That method updates BookmarkStore and the adapter together. Opening a
 * bookmark returns its URL in the result intent and ends the activity.
 */
package com.sylazo.Activities;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.sylazo.AnalyticsTracker;
import com.sylazo.BookmarkStore;
import com.sylazo.R;
import com.sylazo.UiUtils;
import com.sylazo.adapters.BookmarkAdapter;

public class BookmarksActivity extends BaseActivity implements BookmarkAdapter.BookmarkListener {

	private RecyclerView recyclerView;
	private BookmarkAdapter bookmarksAdapter;
	private BookmarkStore bookmarkManager;
	/**
	 * Kept so onPause can act on the most recent delete message; it stays null until the first
	 * delete.
	 */
	private Snackbar undoSnackbar;
	private View emptyView;

	/**
	 * The store removes by URL and the adapter by position, so both must refer to the same entry.
	 * Undo puts the bookmark back at its old position in the store, then reloads the whole list
	 * into the adapter instead of inserting one row.
	 */
	private void deleteBookmark(final BookmarkStore.Bookmark bookmark, final int position) {
		bookmarkManager.removeBookmark(bookmark.url);
		bookmarksAdapter.removeBookmark(position);
		undoSnackbar = Snackbar.make(recyclerView, "Deleted " + bookmark.title, Snackbar.LENGTH_LONG)
				.setAction("Undo", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						bookmarkManager.insertBookmark(bookmark, position);
						bookmarksAdapter.setBookmarks(bookmarkManager.getBookmarks());
					}
				});
		undoSnackbar.show();
	}

	private void dismissUndoSnackbar(){
		if(undoSnackbar != null){
			undoSnackbar.dismiss();
		}
	}

	@Override
	public void onDeleteClick(BookmarkStore.Bookmark bookmark, int position) {
		deleteBookmark(bookmark, position);
	}

	@Override
	public void onOpenUrl(String url) {
		Intent intent = new Intent();
		intent.putExtra("url", url);
		// The URL travels back as an extra with RESULT_CANCELED; the caller reads the "url" extra.
		setResult(RESULT_CANCELED, intent);
		finish();
		AnalyticsTracker.sendEventWithLabel("Bookmarks", "Opened bookmark", url);
	}

	@Override
	public void onEmptyChanged(int visibility){
		// The adapter supplies the visibility value directly, so the placeholder follows whether
		// the list is empty.
		emptyView.setVisibility(visibility);
	}

	/**
	 * Show a list of previously bookmarked URLs.
	 * @param savedInstanceState saved state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_bookmarks);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setTitle("Bookmarks");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		emptyView = findViewById(R.id.emptyPlaceholder);

		bookmarkManager = BookmarkStore.getInstance(this);
		recyclerView = (RecyclerView) findViewById(R.id.bookmarksRecyclerView);
		bookmarksAdapter = new BookmarkAdapter(this, bookmarkManager.getBookmarks());
		bookmarksAdapter.setHasStableIds(true);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(bookmarksAdapter);

		ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
				// Always false, so dragging never reorders items.
				return false;
			}

			@Override
			public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
				//horizontal
				return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
			}

			@Override
			public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
				super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
				// Fades the row as it slides: with a width of 400 and dX of -100, alpha is 1 -
				// 100/400 = 0.75. It reaches 0 at a full-width swipe.
				float alpha = 1 - (Math.abs(dX) / viewHolder.itemView.getWidth());
				viewHolder.itemView.setAlpha(alpha);
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
				int position = viewHolder.getAdapterPosition();
				// A swipe follows the same delete path as the delete button, so swiped items can
				// also be undone.
				BookmarkStore.Bookmark bookmark = bookmarksAdapter.getBookmark(position);
				deleteBookmark(bookmark, position);
			}
		};
		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
		itemTouchHelper.attachToRecyclerView(recyclerView);
		bookmarksAdapter.refresh();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_help, menu);
		super.onCreateOptionsMenu(menu);
		menu.findItem(R.id.help).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case android.R.id.home:
				super.onBackPressed();
				break;
			case R.id.help:
				UiUtils.openHelp(this, "BookmarksActivity");
				break;
		}
		return true;
	}

	@Override
	public void onPause(){
		super.onPause();
		// Acts on the last delete message when the activity pauses.
		dismissUndoSnackbar();
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.sendScreenView("BookmarksActivity");
	}
}
