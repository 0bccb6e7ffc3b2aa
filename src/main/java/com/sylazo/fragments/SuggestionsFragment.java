/*
 * Lists bookmarks from BookmarkStore as suggestions in a RecyclerView and passes selection and
 * fill events on to the host activity. onAttach takes the host as SuggestionListener, onCreateView
 * loads the store and builds the adapter, and filterSuggestions narrows the adapter's list by a
 * search string.
 */
package com.sylazo.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sylazo.BookmarkStore;
import com.sylazo.R;
import com.sylazo.adapters.SuggestionAdapter;

import java.util.LinkedHashSet;

public class SuggestionsFragment extends Fragment {
    private SuggestionListener listener;

    private BookmarkStore store;
    private SuggestionAdapter adapter;

    public SuggestionsFragment() {
        // Required empty public constructor
    }

    public static SuggestionsFragment newInstance() {
        SuggestionsFragment fragment = new SuggestionsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_suggestions, container, false);
        // store is set only here, so filterSuggestions called before the view is created does
        // nothing.
        store = BookmarkStore.getInstance(getActivity());
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.suggestionRecyclerView);
        adapter = new SuggestionAdapter(store.getBookmarks());
        adapter.setListener(new SuggestionAdapter.SuggestionListener() {
            @Override
            public void onSuggestionSelected(String url) {
                // Selections are passed straight to the host captured in onAttach.
                listener.onSuggestionSelected(url);
            }

            @Override
            public void onSuggestionFill(String url) {
                // A fill event from the adapter is passed on to the host.
                listener.onSuggestionFill(url);
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Attaching to a host without SuggestionListener fails at once.
        if (context instanceof SuggestionListener) {
            // save client for calling
            listener = (SuggestionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    public void filterSuggestions(String search)
    {
        // Matching is a case-sensitive substring test on url or title; an empty search matches
        // every bookmark, since contains("") is true.
        if (store != null) {
            // The LinkedHashSet keeps the store's order and drops bookmarks that are equal to one
            // already added.
            LinkedHashSet<BookmarkStore.Bookmark> filtered = new LinkedHashSet<>();
            for (BookmarkStore.Bookmark bookmark : store.getBookmarks()) {
                if (bookmark.url.contains(search) || bookmark.title.contains(search)) {
                    filtered.add(bookmark);
                }
            }
            // The adapter's list is replaced with the matches, which may be empty.
            adapter.setSuggestions(filtered);
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Clears the host reference taken in onAttach.
        listener = null;
    }

    public interface SuggestionListener {

        void onSuggestionSelected(String url);
        void onSuggestionFill(String url);
    }
}
