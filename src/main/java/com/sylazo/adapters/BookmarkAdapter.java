/*
 * Lists bookmarks held in a LinkedHashSet in the set's iteration order. Tapping a row opens its
 * URL, and delete taps go to the BookmarkListener. A set has no indexes, so each position is found
 * by walking the set from the start. Every refresh also tells the listener whether the list is
 * empty.
 */
package com.sylazo.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylazo.BookmarkStore;
import com.sylazo.R;

import java.util.Iterator;
import java.util.LinkedHashSet;

public class BookmarkAdapter extends RecyclerView.Adapter {

    /**
     * The set's iteration order sets the row order. setBookmarks can replace the whole set.
     */
    private LinkedHashSet<BookmarkStore.Bookmark> bookmarks;
    private BookmarkListener listener;

    public BookmarkAdapter(BookmarkListener listener, LinkedHashSet<BookmarkStore.Bookmark> bookmarks) {
        this.bookmarks = bookmarks;
        this.listener = listener;
    }

    private void updateEmptyView() {
        if (bookmarks.size() == 0) {
            listener.onEmptyChanged(View.VISIBLE);
        } else {
            listener.onEmptyChanged(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return bookmarks.size();
    }

    @Override
    public long getItemId(int position) {
        BookmarkStore.Bookmark bkm = getBookmark(position);
        // Ids come from the URL's hash, so two bookmarks with the same URL get the same id. A
        // position with no bookmark gets 0.
        return bkm == null ? 0 : bkm.url.hashCode();
    }

    public BookmarkViewHolder createHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_bookmark, viewGroup, false);
        return new BookmarkViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BookmarkViewHolder) holder, position);
    }

    public void bindHolder(BookmarkViewHolder holder, int position) {
        BookmarkStore.Bookmark bkm = getBookmark(position);
        // If the position has no bookmark, the row keeps its old text and icon.
        if (bkm != null) {
            holder.name.setText(bkm.title);
            holder.favicon.setImageBitmap(bkm.getIcon());
        }
    }

    public void setBookmarks(LinkedHashSet<BookmarkStore.Bookmark> bookmarks) {
        this.bookmarks = bookmarks;
        refresh();
    }

    public void refresh() {
        updateEmptyView();
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    public BookmarkStore.Bookmark getBookmark(int position) {
        // Counts items while walking the set until the count reaches the position. Position 2
        // returns the third bookmark, and a negative or too-large position returns null after the
        // full walk.
        Iterator<BookmarkStore.Bookmark> iterator = bookmarks.iterator();
        int pos = 0;
        while (iterator.hasNext()) {
            BookmarkStore.Bookmark bkm = iterator.next();
            if (pos == position) {
                return bkm;
            }
            ++pos;
        }
        return null;
    }

    public void removeBookmark(int position) {
        // This only notifies and does not change the set, so the row count drops only if the
        // bookmark was already taken out of the set.
        notifyItemRemoved(position);
        updateEmptyView();
    }

    public interface BookmarkListener {
        public void onEmptyChanged(int emptyVisibility);

        public void onOpenUrl(String url);

        public void onDeleteClick(BookmarkStore.Bookmark bookmark, int position);
    }

    public class BookmarkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView name;
        private ImageView favicon;
        private ImageView deleteButton;

        public BookmarkViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.nameTextView);
            favicon = (ImageView) itemView.findViewById(R.id.favicon);
            deleteButton = (ImageView) itemView.findViewById(R.id.deleteButton);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row being removed or rebound has no position and so no bookmark.
                    BookmarkStore.Bookmark bookmark = getBookmark(getAdapterPosition());
                    if (bookmark != null) {
                        // The position is read again here, and this is the value the listener
                        // receives along with the bookmark.
                        listener.onDeleteClick(bookmark, getAdapterPosition());
                    }
                }
            });
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Does nothing once the position has no bookmark, as getBookmark then returns null.
            BookmarkStore.Bookmark bookmark = getBookmark(getAdapterPosition());
            if (bookmark != null) {
                listener.onOpenUrl(bookmark.url);
            }
        }
    }
}
