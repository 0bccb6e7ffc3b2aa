/*
 * Renders a list of CheckBoxTextView items as rows with a checkbox, title and summary. A tap
 * anywhere on a row toggles its checkbox, and the new state is reported to a CheckBoxListener. The
 * list reference is stored as given, and bindItem reads each item's checked state, title and
 * summary every time a row is bound.
 */
package com.sylazo.adapters;

import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylazo.R;
import com.sylazo.ThemeColours;
import com.sylazo.Views.CheckBoxTextView;

import java.util.List;

// RecyclerView adapter referenced by the RecyclerView
public class CheckBoxAdapter extends RecyclerView.Adapter<CheckBoxAdapter.CheckBoxHolder> {

    private List<CheckBoxTextView> items;
    /**
     * Null until setListener is called; onClick uses it without a check, so it must be set before
     * any row can be tapped.
     */
    private CheckBoxListener listener;

    public CheckBoxAdapter(List<CheckBoxTextView> items) {
        this.items = items;
    }

    @Override
    public CheckBoxHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(CheckBoxHolder holder, int position) {
        bindItem(holder, position);
    }

    public void setListener(CheckBoxListener listener) {
        this.listener = listener;
    }

    public void bindItem(CheckBoxHolder holder, int position) {
        CheckBoxTextView item = items.get(position);
        // A tap changes only the widget, never the CheckBoxTextView, so unless the listener
        // updates the item, rebinding the row restores the stored state.
        holder.checkBox.setChecked(item.isChecked());
        holder.title.setText(item.getTitle());
        holder.summary.setText(item.getSummary());
    }

    public CheckBoxHolder inflateHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.pref_checkbox, parent, false);
        return new CheckBoxHolder(v);
    }

    // Gets called to determine how many rows there will be
    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface CheckBoxListener {
        void onCheckedChanged(boolean checked, int position);
    }

    public class CheckBoxHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private AppCompatCheckBox checkBox;
        private TextView title;
        private TextView summary;

        public CheckBoxHolder(View itemView) {
            super(itemView);

            checkBox = (AppCompatCheckBox) itemView.findViewById(R.id.checkBox);
            title = (TextView) itemView.findViewById(R.id.title);
            summary = (TextView) itemView.findViewById(R.id.summary);

            // The colour is read from ThemeColours once per holder, when the holder is created.
            title.setTextColor(ThemeColours.primaryTextColour);

            itemView.setOnClickListener(this);
        }

        // When a row is clicked
        @Override
        public void onClick(View v) {
            // The box is flipped before the listener call, so the value passed is the new state:
            // tapping an unchecked row reports true.
            checkBox.setChecked(!checkBox.isChecked());
            listener.onCheckedChanged(checkBox.isChecked(), getAdapterPosition());
        }
    }
}
