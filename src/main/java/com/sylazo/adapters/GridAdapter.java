/*
 * Shows a fixed grid of six action tiles for one alert, each an icon and a label built from the
 * tile's position. buildLabel sets the icon on the given ImageView and also returns the text, so
 * binding a tile takes one call. A tap reports only the tile's position to the ItemClickListener,
 * which must map positions 0 to 5 to actions itself.
 */
package com.sylazo.adapters;

import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylazo.Beacon;
import com.sylazo.R;
import com.sylazo.ThemeColours;

public class GridAdapter extends RecyclerView.Adapter {

    /**
     * The alert whose unread count decides how the Logbook tile looks.
     */
    private Beacon alert;
    private ItemClickListener listener;

    public GridAdapter(Beacon alert) {
        this.alert = alert;
    }

    @Override
    public int getItemCount() {
        // Fixed at six to match cases 0 to 5 in buildLabel. Changing it needs matching changes
        // there and in the listener's handling of positions.
        return 6;
    }

    /**
     * Changes the icon as a side effect and returns the label. Each icon is tinted right after it
     * is set.
     */
    public SpannableString buildLabel(int position, ImageView icon) {
        SpannableString label;
        switch (position) {
            case 0:
                icon.setImageResource(R.drawable.ic_delete_24px);
                icon.getDrawable().setColorFilter(ThemeColours.iconTint, PorterDuff.Mode.SRC_IN);
                label = new SpannableString("Delete");
                break;
            case 1:
                icon.setImageResource(R.drawable.ic_mode_edit_24px);
                icon.getDrawable().setColorFilter(ThemeColours.iconTint, PorterDuff.Mode.SRC_IN);
                label = new SpannableString("Edit");
                break;
            case 2:
                icon.setImageResource(R.drawable.ic_refresh_24px);
                icon.getDrawable().setColorFilter(ThemeColours.iconTint, PorterDuff.Mode.SRC_IN);
                label = new SpannableString("Check Now");
                break;
            case 3:
                icon.setImageResource(R.drawable.ic_language_24px);
                icon.getDrawable().setColorFilter(ThemeColours.iconTint, PorterDuff.Mode.SRC_IN);
                label = new SpannableString("View in browser");
                break;
            case 4:
                icon.setImageResource(R.drawable.ic_book_24px);
                // With no unread entries the Logbook tile looks like the others. Otherwise the
                // icon and the whole label take the change colour, so 3 unread entries give
                // "Logbook: 3" in that colour. A negative count also takes this branch but shows
                // no number.
                if (alert.getUnreadCount() == 0) {
                    icon.getDrawable().setColorFilter(ThemeColours.iconTint, PorterDuff.Mode.SRC_IN);
                    label = new SpannableString("Logbook");
                } else {
                    icon.getDrawable().setColorFilter(ThemeColours.changeColour, PorterDuff.Mode.SRC_IN);
                    label = new SpannableString("Logbook" + (alert.getUnreadCount() > 0 ? ": " + alert.getUnreadCount() : ""));
                    label.setSpan(new ForegroundColorSpan(ThemeColours.changeColour), 0, label.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                break;
            case 5:
                icon.setImageResource(R.drawable.ic_visibility_24px);
                icon.getDrawable().setColorFilter(ThemeColours.iconTint, PorterDuff.Mode.SRC_IN);
                label = new SpannableString("Automatic Browse");
                break;
            // Reached only for positions outside 0 to 5. The icon is left unchanged.
            default:
                label = new SpannableString("");
        }
        return label;
    }

    public GridViewHolder createHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_square, viewGroup, false);
        return new GridViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((GridViewHolder) holder, position);
    }

    public class GridViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView icon;
        private TextView label;

        public GridViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            icon = (ImageView) itemView.findViewById(R.id.imageView);
            label = (TextView) itemView.findViewById(R.id.grid_textView);
            label.setTextColor(ThemeColours.primaryTextColour);
        }

        @Override
        public void onClick(View v) {
            // The listener is called without a null check, so setListener must be called before
            // any tile can be tapped.
            listener.onItemClick(getAdapterPosition());
        }
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public void bindHolder(GridViewHolder holder, int position) {
        SpannableString label = buildLabel(position, holder.icon);
        holder.label.setText(label);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }
}
