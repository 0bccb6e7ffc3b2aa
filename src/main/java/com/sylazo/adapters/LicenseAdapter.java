/*
 * Shows an array of license strings as RecyclerView rows, one row per element, and passes taps to
 * the LicenseClickListener given at construction. Rows are inflated from row_license_item,
 * bindItem copies the string into the row's TextView, and each holder handles clicks on its own
 * row.
 */
package com.sylazo.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylazo.R;

public class LicenseAdapter extends RecyclerView.Adapter<LicenseAdapter.LicenseHolder> {

    private final LicenseClickListener listener;
    /**
     * Both references are fixed at construction, so the row count always equals licenses.length
     * and the array cannot be swapped later.
     */
    private final String[] licenses;

    public LicenseAdapter(String[] licenses, LicenseClickListener listener) {
        this.licenses = licenses;
        this.listener = listener;
    }

    @Override
    public LicenseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(LicenseHolder holder, int position) {
        bindItem(holder, position);
    }

    public void bindItem(LicenseHolder holder, int position) {
        // position must be a valid array index; anything outside 0 to licenses.length - 1 throws
        // ArrayIndexOutOfBoundsException.
        holder.label.setText(licenses[position]);
    }

    public LicenseHolder inflateHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_license_item, parent, false);
        return new LicenseHolder(v);
    }

    // Gets called to determine how many rows there will be
    @Override
    public int getItemCount() {
        return licenses.length;
    }

    public interface LicenseClickListener {
        void onLicenseClick(int position);
    }

    public class LicenseHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView label;

        public LicenseHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            label = (TextView) itemView.findViewById(R.id.textView);
        }

        // When a row is clicked
        @Override
        public void onClick(View v) {
            // The listener is called without a null check and receives whatever
            // getAdapterPosition() returns at the moment of the tap.
            listener.onLicenseClick(getAdapterPosition());
        }

        @Override
        public String toString() {
            return super.toString() + " '" + label.getText() + "'";
        }
    }
}
