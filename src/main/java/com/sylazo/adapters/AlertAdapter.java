/*
 * Feeds a RecyclerView with the alert list plus one trailing spacer row, and handles deleting
 * alerts by swipe with a chance to undo. A swiped alert goes into pendingAlerts and its row shows
 * the delete layout. A Handler runnable posted three seconds later drops it from the pending list
 * and reports it through AlertActions.onItemSwipe, unless a tap on the row or cancelPending acts
 * first. Drags and swipes start from each row's handle and are passed to the ItemTouchCallback.
 * Row positions map straight onto indexes of the shared alerts list, which moveItem reorders in
 * place.
 */
package com.sylazo.adapters;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sylazo.Beacon;
import com.sylazo.BeaconManager;
import com.sylazo.R;
import com.sylazo.ThemeColours;
import com.sylazo.listeners.AlertActions;
import com.sylazo.listeners.ItemTouchCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AlertAdapter extends RecyclerView.Adapter {

    /**
     * The list is held by reference and never copied here. moveItem reorders it in place and every
     * position lookup reads it, so its size sets the row count.
     */
    private List<Beacon> alerts;
    /**
     * Holds alerts that were swiped away but not yet reported. A row whose alert is in this list
     * is bound as its delete layout instead of its details.
     */
    private List<Beacon> pendingAlerts = new ArrayList<>();
    private Context context;
    private BeaconManager beaconManager;
    private AlertActions actions;
    private ItemTouchCallback swipeCallback;
    /**
     * The handler is created on the thread that builds the adapter, so the delayed removal
     * runnables run on that thread's looper.
     */
    private Handler handler = new Handler();
    /**
     * Keeps each pending alert's runnable so it can be taken back off the handler when the removal
     * is cancelled.
     */
    private Map<Beacon, Runnable> pendingRunnables = new HashMap<>();
    /**
     * Touch-down point of the latest handle gesture. One pair is shared by the handle listeners of
     * all rows.
     */
    private float touchStartX;
    private float touchStartY;

    public AlertAdapter(Context context, List<Beacon> alerts, AlertActions actions, ItemTouchCallback swipeCallback) {
        this.alerts = alerts;
        this.context = context;
        this.actions = actions;
        this.swipeCallback = swipeCallback;
        beaconManager = BeaconManager.getInstance();
    }

    /**
     * Tints the handle, status text and unread badge by alert status: 0 uses the change colour, 1
     * the icon tint, and any other value the error colour.
     */
    private void applyStatusColours(AlertViewHolder holder, int status) {
        switch (status) {
            case 0:
                holder.handle.setColorFilter(ThemeColours.changeColour, PorterDuff.Mode.SRC_IN);
                holder.status.setTextColor(ThemeColours.changeColour);
                holder.unreadBadge.setTextColor(ThemeColours.changeColour);
                break;
            case 1:
                holder.handle.setColorFilter(ThemeColours.iconTint, PorterDuff.Mode.SRC_IN);
                holder.status.setTextColor(ThemeColours.iconTint);
                holder.unreadBadge.setTextColor(ThemeColours.iconTint);
                break;
            default:
                holder.handle.setColorFilter(ThemeColours.errorColour, PorterDuff.Mode.SRC_IN);
                holder.status.setTextColor(ThemeColours.errorColour);
                holder.unreadBadge.setTextColor(ThemeColours.errorColour);
        }
    }

    /**
     * The two layouts are swapped with INVISIBLE rather than GONE, so the row keeps its height
     * whichever one shows.
     */
    private void setActionVisibility(final AlertViewHolder holder, final int position) {
        if (isPending(position)) {
            holder.deleteLayout.setVisibility(View.VISIBLE);
            holder.normalLayout.setVisibility(View.INVISIBLE);
        } else {
            holder.normalLayout.setVisibility(View.VISIBLE);
            holder.deleteLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives no rows at all. Otherwise one extra row is the spacer, so an empty
        // list gives 1 row and three alerts give 4.
        if (alerts == null) {
            return 0;
        }
        return alerts.size() == 0 ? 1 : alerts.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        // The spacer position has no alert, so it gets the id -1.
        Beacon alert = getAlert(position);
        return alert != null ? alert.getId() : -1;
    }

    /**
     * View type 1 is the spacer, which gets no view lookups or touch handling. Every other type is
     * an alert row set up for drag and swipe.
     */
    public AlertViewHolder createHolder(ViewGroup viewGroup, int viewType) {
        AlertViewHolder viewHolder;
        if (viewType == 1) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fab_space_holder, viewGroup, false);
            viewHolder = new FabSpaceViewHolder(view);
        } else {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.alert_row, viewGroup, false);
            viewHolder = new AlertViewHolder(view);
            // This must run before the handle is used below, because it fills in the holder's view
            // fields.
            viewHolder.initViews();
            final AlertViewHolder row = viewHolder;
            // Moving the handle vertically starts a drag, horizontally a swipe
            viewHolder.handle.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {
                    if (MotionEventCompat.getActionMasked(motionEvent) == MotionEvent.ACTION_DOWN) {
                        touchStartX = motionEvent.getX();
                        touchStartY = motionEvent.getY();
                    } else if (MotionEventCompat.getActionMasked(motionEvent) == MotionEvent.ACTION_MOVE) {
                        // Vertical movement is checked first, so moving 10 pixels up or down
                        // starts a drag even after sideways movement. Otherwise 7 pixels sideways
                        // starts a swipe: a move of 8 across and 4 down starts a swipe.
                        if (Math.abs(motionEvent.getY() - touchStartY) >= 10) {
                            swipeCallback.onDragStarted(row);
                        } else if (Math.abs(motionEvent.getX() - touchStartX) >= 7) {
                            swipeCallback.onSwipeStarted(row);
                        }
                    }
                    // Consuming every event, the DOWN included, keeps the later MOVE events coming
                    // to this listener.
                    return true;
                }
            });
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((AlertViewHolder) holder, position);
    }

    public void bindHolder(final AlertViewHolder holder, int position) {
        // The spacer holder has no bound views, so it is left as it was created.
        if (holder instanceof FabSpaceViewHolder) return;
        final Beacon alert = getAlert(position);
        if (isPending(position)) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The alert's index is looked up again at click time because rows may have
                    // moved since this bind. An index of -1 means the alert is no longer in the
                    // list.
                    int pos = alerts.indexOf(alert);
                    if (pos >= 0) {
                        cancelRemoval(pos);
                        // Rebinding switches the row from its delete layout back to the alert
                        // details.
                        notifyItemChanged(pos);
                    }
                }
            });
        } else {
            holder.name.setText(alert.getName());
            holder.status.setText(beaconManager.getStatusString(alert.getStatus()));
            if (alert.isNotificationsEnabled()) {
                holder.disabled.setVisibility(View.INVISIBLE);
            } else {
                holder.disabled.setVisibility(View.VISIBLE);
            }
            if (alert.getUnreadCount() > 0) {
                holder.unreadBadge.setText(alert.getUnreadCount() + "");
            } else {
                holder.unreadBadge.setText("");
            }
            applyStatusColours(holder, alert.getStatus());

            // This replaces the badge colour chosen just above, so the badge shows the change
            // colour whatever the status.
            holder.unreadBadge.setTextColor(ThemeColours.changeColour);

            // With no screenshot the icon is cleared, so a recycled row does not show the
            // previous alert's image.
            if (alert.getScreenshot() != null) {
                holder.icon.setImageBitmap(alert.getScreenshot());
            } else {
                holder.icon.setImageDrawable(null);
            }

            ProgressBar timer = holder.timer;
            boolean indeterminate = timer.isIndeterminate();
            // The maximum is only set here while the bar is determinate; a bar left spinning by an
            // earlier bind gets it below when it becomes determinate again.
            if (!indeterminate) {
                timer.setMax(alert.getDurationMillis());
            }

            // Statuses 1 and 2 show a spinning bar in the accent or error colour. Statuses 0 and 3
            // show progress toward the next check. Any other value leaves the bar as the last bind
            // set it.
            int operationStatus = beaconManager.getStatus(alert.getId());
            switch (operationStatus) {
                case 1:
                    timer.getIndeterminateDrawable().setColorFilter(ThemeColours.accentColour, PorterDuff.Mode.SRC_IN);
                    timer.setProgress(0);
                    timer.setIndeterminate(true);
                    break;
                case 2:
                    timer.getIndeterminateDrawable().setColorFilter(ThemeColours.errorColour, PorterDuff.Mode.SRC_IN);
                    timer.setProgress(0);
                    timer.setIndeterminate(true);
                    break;
                case 0:
                case 3:
                    timer.getProgressDrawable().setColorFilter(ThemeColours.accentColour, PorterDuff.Mode.SRC_IN);
                    timer.setIndeterminate(false);
                    timer.setMax(alert.getDurationMillis());
                    // Given a single value, the animator runs from the bar's current progress to
                    // the last-checked figure over 500 ms at a steady rate, so a rebind moves the
                    // bar instead of jumping it.
                    ObjectAnimator animation = ObjectAnimator.ofInt(timer, "progress", (int) beaconManager.getLastChecked(alert.getId()));
                    animation.setDuration(500);
                    animation.setInterpolator(new LinearInterpolator());
                    animation.start();
                    break;
            }
            holder.setItemClickListener(position);
        }
        // This runs in both branches so a recycled row never keeps the layout chosen for its
        // previous alert.
        setActionVisibility(holder, position);
    }

    /**
     * The fields stay null until initViews runs, and only alert rows get that call.
     */
    public class AlertViewHolder extends RecyclerView.ViewHolder {

        private TextView name;
        private TextView status;
        private TextView unreadBadge;
        private ImageView handle;
        private ImageView disabled;
        private ImageView icon;
        private ProgressBar timer;
        Rect bounds;
        Drawable indeterminateDrawable;
        private View normalLayout;
        private View deleteLayout;

        public AlertViewHolder(View itemView) {
            super(itemView);
        }

        private void initViews() {
            name = (TextView) itemView.findViewById(R.id.alert_name);
            handle = (ImageView) itemView.findViewById(R.id.imageViewHandle);
            icon = (ImageView) itemView.findViewById(R.id.iconImageView);
            timer = (ProgressBar) itemView.findViewById(R.id.progressBarTimer);
            // Giving the spinner the progress drawable's bounds makes it fill the same area when
            // the bar switches modes.
            bounds = timer.getProgressDrawable().getBounds();
            timer.getIndeterminateDrawable().setBounds(bounds);
            indeterminateDrawable = timer.getIndeterminateDrawable();
            unreadBadge = (TextView) itemView.findViewById(R.id.unreadChanges);
            status = (TextView) itemView.findViewById(R.id.status);
            disabled = (ImageView) itemView.findViewById(R.id.disabled);
            disabled.getDrawable().setColorFilter(ThemeColours.iconTint, PorterDuff.Mode.SRC_IN);
            normalLayout = itemView.findViewById(R.id.normalLayout);
            deleteLayout = itemView.findViewById(R.id.deleteLayout);
            final TypedValue value = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.windowBackground, value, true);
        }

        public void setItemClickListener(int position) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The layout position is read when the row is clicked rather than when it is
                    // bound, so the right alert opens after a move. The spacer position gives
                    // null, so the click does nothing.
                    Beacon alert = getAlert(getLayoutPosition());
                    if (alert != null) {
                        actions.onItemClick(alert.getId(), itemView);
                    }
                }
            });
        }
    }

    /**
     * The spacer row never looks up its view fields, so bindHolder returns before touching them.
     */
    public class FabSpaceViewHolder extends AlertViewHolder {
        public FabSpaceViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The index just past the last alert is the spacer. Every other position uses the default
        // type 0.
        if (position == alerts.size()) {
            return 1;
        }
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    public void updateEmptyView() {
        if (alerts.size() == 0) {
            actions.setEmptyViewVisibility(View.VISIBLE);
        } else {
            actions.setEmptyViewVisibility(View.INVISIBLE);
        }
    }

    /**
     * Moves one alert by swapping neighbours step by step, so the alerts in between keep their
     * order. Moving from 1 to 3 swaps 1 with 2, then 2 with 3: the moved alert ends at 3, and the
     * alerts from 2 and 3 end at 1 and 2. Each swap is reported as its own move.
     */
    public void moveItem(int fromPosition, int toPosition) {
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(alerts, i, i + 1);
                notifyItemMoved(i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(alerts, i, i - 1);
                notifyItemMoved(i, i - 1);
            }
        }
    }

    /**
     * Reports every pending alert as removed at once instead of waiting out its delay. Each
     * alert's runnable is taken off the handler first so the alert is not reported a second time.
     */
    public void cancelPending() {
        synchronized (pendingAlerts) {
            Iterator<Beacon> iterator = pendingAlerts.iterator();
            while (iterator.hasNext()) {
                Beacon pendingAlert = iterator.next();
                iterator.remove();
                handler.removeCallbacks(pendingRunnables.get(pendingAlert));
                pendingRunnables.remove(pendingAlert);
                actions.onItemSwipe(pendingAlert.getId());
            }
        }
    }

    /**
     * Does nothing for an alert that is already pending, so a second swipe cannot post a second
     * removal.
     */
    public void scheduleRemoval(int position) {
        final Beacon alert = getAlert(position);

        if (!isPending(position)) {
            pendingAlerts.add(alert);
            Runnable pendingRemovalRunnable = new Runnable() {
                @Override
                public void run() {
                    pendingAlerts.remove(alert);
                    actions.onItemSwipe(alert.getId());
                }
            };
            pendingRunnables.put(alert, pendingRemovalRunnable);
            // After 3000 ms the alert leaves the pending list and is reported as swiped, unless
            // cancelRemoval stops it before then.
            handler.postDelayed(pendingRemovalRunnable, 3000);
        }
    }

    public void cancelRemoval(int position) {
        if (isPending(position)) {
            pendingAlerts.remove(getAlert(position));
            // The runnable is fetched from the map before the next line removes its entry, because
            // the map is the only place it is kept.
            handler.removeCallbacks(pendingRunnables.get(getAlert(position)));
            pendingRunnables.remove(getAlert(position));
        }
    }

    public Beacon getAlert(int position) {
        // Positions at or past the list size, such as the spacer, give null.
        return position >= alerts.size() ? null : alerts.get(position);
    }

    public void refresh() {
        updateEmptyView();
        notifyDataSetChanged();
    }

    public Boolean isPending(int position) {
        // Membership uses Beacon's equals, so an equal object also counts as pending.
        return pendingAlerts.contains(getAlert(position));
    }
}
