/*
 * Lists an alert's settings as rows with a title and summary. Which rows appear depends on premium
 * status and a compact flag. Free users see rows 0 to 2 and then an upgrade row in the last slot,
 * while premium users see all seven settings. In compact mode row 2 becomes an empty placeholder.
 * getItemViewType picks each row's kind, createHolder builds the matching holder, bindHolder fills
 * it by position, and taps go to the SettingsListener.
 */
package com.sylazo.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylazo.AnalyticsApplication;
import com.sylazo.Beacon;
import com.sylazo.R;
import com.sylazo.ThemeColours;

public class SettingsAdapter extends RecyclerView.Adapter {

    private Beacon alert;
    private SettingsListener listener;
    /**
     * When true, position 2 becomes an empty placeholder.
     */
    private boolean compact;

    public SettingsAdapter(Beacon alert, boolean compact) {
        this.alert = alert;
        this.compact = compact;
    }

    @Override
    public int getItemCount() {
        // Without premium the fourth row is the upgrade row, so only positions 0 to 2 show
        // settings.
        return AnalyticsApplication.isPremium() ? 7 : 4;
    }

    public SettingViewHolder createHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_create_alert, viewGroup, false);
        SettingViewHolder holder;
        if (viewType == 1) {
            holder = new UpgradeViewHolder(view);
        } else if (viewType == 2) {
            // The placeholder uses its own empty layout in place of the row layout inflated above.
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.empty_layout, viewGroup, false);
            holder = new EmptyViewHolder(view);
        } else {
            // Only regular and upgrade rows look up their views and take clicks. The placeholder
            // does neither.
            holder = new SettingViewHolder(view).bindViews();
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((SettingViewHolder) holder, position);
    }

    public void bindHolder(SettingViewHolder holder, int position) {
        // The placeholder's title and summary were never looked up, so it must return before they
        // are used.
        if (holder instanceof EmptyViewHolder) return;

        if (holder instanceof UpgradeViewHolder) {
            holder.title.setText("Unlock more with Premium");
            holder.title.setTextColor(ThemeColours.secondaryTextColour);
            holder.summary.setText("Click here to upgrade");
            holder.summary.setTextColor(ThemeColours.secondaryTextColour);
        } else {
            switch (position) {
                case 0:
                    holder.title.setText("Name");
                    holder.summary.setText(alert.getName());
                    break;
                case 1:
                    holder.title.setText("Frequency");
                    holder.summary.setText(alert.getDurationText());
                    break;
                case 2:
                    holder.title.setText("Change watched page");
                    holder.summary.setText(alert.getNote());
                    break;
                case 3:
                    int size = alert.getWhitelist().ruleCount();
                    holder.title.setText("Whitelist");
                    // Exactly one rule reads "1 item". Any other count, zero included, says
                    // "items", as in "0 items".
                    holder.summary.setText("" + size + (size == 1 ? " item" : " items"));
                    break;
                case 4:
                    size = alert.getBlacklist().ruleCount();
                    holder.title.setText("Blacklist");
                    holder.summary.setText("" + size + (size == 1 ? " item" : " items"));
                    break;
                case 5:
                    size = alert.getNavigationRules().getRuleCount();
                    holder.title.setText("Number watchers");
                    holder.summary.setText("" + size + (size == 1 ? " item" : " items"));
                    break;
                case 6:
                    holder.title.setText("Notifications");
                    holder.summary.setText(alert.getSettings().isNotificationsOn() ? "On" : "Off");
                    break;
            }
        }
    }

    public class SettingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView title;
        private TextView summary;

        public SettingViewHolder(View itemView) {
            super(itemView);
        }

        private SettingViewHolder bindViews() {
            itemView.setOnClickListener(this);
            title = (TextView) itemView.findViewById(android.R.id.title);
            summary = (TextView) itemView.findViewById(R.id.summary);
            title.setTextColor(ThemeColours.primaryTextColour);
            return this;
        }

        @Override
        public void onClick(View view) {
            // The listener tells settings apart by the adapter position it receives. It must be
            // set before any tap.
            listener.onItemClick(view, getAdapterPosition());
        }
    }

    public class UpgradeViewHolder extends SettingViewHolder {
        public UpgradeViewHolder(View itemView) {
            super(itemView);
            // Reuses the regular row setup, so the upgrade row has the same views and is
            // clickable, but its click goes to onUpgradeClick.
            super.bindViews();
        }

        @Override
        public void onClick(View view) {
            listener.onUpgradeClick();
        }
    }

    public class EmptyViewHolder extends SettingViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    public void setListener(SettingsListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Without premium, the last position is the upgrade row (type 1). In compact mode position
        // 2 is the placeholder (type 2). The rest use type 0, so a free user in compact mode gets
        // types 0, 0, 2, 1.
        if (AnalyticsApplication.isPremium() || position != getItemCount() - 1) {
            if (compact && position == 2) return 2;
            return super.getItemViewType(position);
        } else {
            return 1;
        }
    }

    public interface SettingsListener {
        public void onItemClick(View view, int position);

        public void onUpgradeClick();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }
}
