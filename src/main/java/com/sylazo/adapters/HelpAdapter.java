/*
 * Lists help topic titles from an array and reports each tap, with the row's position, to a
 * HelpListener that must be set before any tap.
 */
package com.sylazo.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylazo.AnalyticsApplication;
import com.sylazo.R;

public class HelpAdapter extends RecyclerView.Adapter {

    private HelpListener listener;
    private String[] topics;

    public HelpAdapter(String[] topics) {
        this.topics = topics;
    }

    @Override
    public int getItemCount() {
        // Without premium the last three topics are hidden, so 10 topics show as 7. The array
        // therefore has to put premium topics last.
        return AnalyticsApplication.isPremium() ? topics.length : topics.length - 3;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((HelpViewHolder) holder).text.setText(topics[position]);
    }

    public void setListener(HelpListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new HelpViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_help_topic, viewGroup, false));
    }

    public interface HelpListener {
        public void onItemClick(View view, int position);
    }

    class HelpViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView text;

        public HelpViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            text = (TextView) itemView.findViewById(R.id.textView);
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}
