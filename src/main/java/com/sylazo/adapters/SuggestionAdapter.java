/*
 * Lists bookmark suggestions as rows showing an icon, a title and a shortened URL, and forwards
 * taps to a SuggestionListener. A tap on the row reports the bookmark's full URL as selected, and
 * a tap on the row's fill button reports it as a fill request. A set has no index, so
 * getSuggestion turns every position into a bookmark by walking the set in iteration order.
 * setSuggestions replaces the whole set and then calls notifyDataSetChanged().
 */
package com.sylazo.adapters;

import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylazo.BookmarkStore;
import com.sylazo.R;
import com.sylazo.ThemeColours;

import java.util.LinkedHashSet;

public class SuggestionAdapter extends RecyclerView.Adapter<SuggestionAdapter.SuggestionHolder> {

    /**
     * A LinkedHashSet keeps insertion order, which becomes row order, and holds each equal
     * bookmark only once.
     */
    private LinkedHashSet<BookmarkStore.Bookmark> suggestions;
    /**
     * Null until setListener is called; both click handlers use it without a check.
     */
    private SuggestionListener listener;

    public SuggestionAdapter(LinkedHashSet<BookmarkStore.Bookmark> suggestions) {
        this.suggestions = suggestions;
    }

    @Override
    public SuggestionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(SuggestionHolder holder, int position) {
        bindItem(holder, position);
    }

    public void setListener(SuggestionListener listener) {
        this.listener = listener;
    }

    public void bindItem(SuggestionHolder holder, int position) {
        BookmarkStore.Bookmark item = getSuggestion(position);
        holder.imageView.setImageBitmap(item.getIcon());
        holder.nameView.setText(item.title);

        String url = item.url;
        // Strip schemes and common subdomains
        if (url.startsWith("http://")) {
            url = url.substring("http://".length());
        } else if (url.startsWith("https://")) {
            url = url.substring("https://".length());
        }
        if (url.startsWith("www.")) {
            url = url.substring("www.".length());
        } else if (url.startsWith("m.")) {
            url = url.substring("m.".length());
        }
        holder.urlView.setText(url);
    }

    public void setSuggestions(LinkedHashSet<BookmarkStore.Bookmark> suggestions) {
        this.suggestions = suggestions;
        notifyDataSetChanged();
    }

    public SuggestionHolder inflateHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_suggestion, parent, false);
        return new SuggestionHolder(v);
    }

    // Gets called to determine how many rows there will be
    @Override
    public int getItemCount() {
        return suggestions.size();
    }

    /**
     * Walks the set counting from 0, so position 2 gives the third bookmark in iteration order.
     * Each call costs time proportional to the position, and a negative position or one not less
     * than the size returns null.
     */
    public BookmarkStore.Bookmark getSuggestion(int position) {
        int index = 0;
        for (BookmarkStore.Bookmark bookmark : suggestions) {
            if (index == position) {
                return bookmark;
            }
            index++;
        }
        return null;
    }

    public interface SuggestionListener {
        void onSuggestionSelected(String url);
        void onSuggestionFill(String url);
    }

    class SuggestionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameView;
        private TextView urlView;
        private ImageView imageView;
        private ImageButton fillButton;

        public SuggestionHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.name);
            urlView = (TextView) itemView.findViewById(R.id.url);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            fillButton = (ImageButton) itemView.findViewById(R.id.fillButton);

            // Set up layout
            fillButton.getDrawable().setColorFilter(ThemeColours.iconTint, PorterDuff.Mode.SRC_IN);
            fillButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both handlers look the bookmark up again from getAdapterPosition() at tap time and pass its
                    // stored url, not the shortened text shown in urlView.
                    listener.onSuggestionFill(getSuggestion(getAdapterPosition()).url);
                }
            });

            itemView.setOnClickListener(this);
        }

        // When a row is clicked
        @Override
        public void onClick(View v) {
            listener.onSuggestionSelected(getSuggestion(getAdapterPosition()).url);
        }
    }
}
