/*
 * Binds a list of search results to RecyclerView rows. Each row has a header with date, resource,
 * employee and group color, and an expandable detail block filled from the database. A header tap
 * flips the item's expanded flag, remembers the tapped position and rebinds every row.
 * onBindViewHolder then shows the edit and calendar icons and the details for expanded rows, and
 * only the remembered row fades its details in or out. A separate selection mode shows a checkbox
 * on each row, and the checked result ids are kept in selectedIds and read back through
 * getSelectedIds.
 */
package app.search;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.hr2g.free.AddAppointmentActivity;
import gmin.app.reservations.hr2g.free.CsAppMl21Activity;
import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;
import java.util.Calendar;

import app.backup.DatabaseHelper;
import app.backup.DateTimeUtils;
import app.backup.ThemeUtils;

public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.ResultViewHolder> {
    private boolean initialized = false;
    /**
     * Static, so every adapter instance reads the same list; each constructor call replaces it,
     * and getItemCount treats null as an empty list.
     */
    private static ArrayList<SearchResult> items;
    private Activity activity;
    /**
     * Position of the last header tapped, -1 until the first tap; only this row animates its
     * detail block on rebind, while other rows switch visibility directly.
     */
    private int selectedPosition = -1;
    private DatabaseHelper dbHelper;
    private String query;
    /**
     * Ids of checked rows, kept across rebinds and selection-mode toggles; onBindViewHolder checks
     * each row's box by looking its id up here.
     */
    ArrayList selectedIds = new ArrayList<>();
    private boolean selectionMode = false;

    Animation showAnimation;
    Animation hideAnimation;

    // Provide a reference to the views for each data item
    public static class ResultViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout layout;
        public ResultViewHolder(LinearLayout layout) {
            super(layout);
            this.layout = layout;
        }
    }

    public SearchResultAdapter(Activity searchActivity, DatabaseHelper dbHelper, ArrayList<SearchResult> itemsArrayList, String query) {
        activity = searchActivity;
        this.dbHelper = dbHelper;
        items = itemsArrayList;
        this.query = query;

        // Fade-in for details, alpha 0 to 1 over 300 ms; its listener does nothing, so the bind
        // code makes the block visible before starting it.
        showAnimation = new AlphaAnimation(0f, 1f);
        showAnimation.setDuration(300);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Fade-out over 120 ms; animateDetailsVisibility attaches the listener that sets the
        // layout to GONE once it ends.
        hideAnimation = new AlphaAnimation(1f, 0f);
        hideAnimation.setDuration(120);
    }

    /**
     * Reapplies theme text colors and the item's group color resource on every bind, so a recycled
     * row never keeps another row's colors; alpha 0 makes the background fully transparent
     * whatever the RGB values.
     */
    private void applyRowColors(ResultViewHolder
        holder, int position
    ) {
        holder.layout.setBackgroundColor(Color.argb(0, 17, 34, 51));

        ((TextView)holder.layout.findViewById(R.id.date_tv))
            .setTextColor(ThemeUtils.getThemeAttrColor(activity, R.attr.textWhiteColor));
        ((TextView)holder.layout.findViewById(R.id.time_tv))
            .setTextColor(ThemeUtils.getThemeAttrColor(activity, R.attr.textGray2Color));
        ((TextView)holder.layout.findViewById(R.id.resource_tv))
            .setTextColor(ThemeUtils.getThemeAttrColor(activity, R.attr.textColor_r5));
        ((TextView)holder.layout.findViewById(R.id.employee_tv))
            .setTextColor(ThemeUtils.getThemeAttrColor(activity, R.attr.textColor_r8));

        ((ImageView)holder.layout.findViewById(R.id.grpColor_iv))
            .setBackgroundResource(items.get(position).groupColor)
        ;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public SearchResultAdapter.ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.search_result_row, parent, false);

        return new ResultViewHolder(v);
    }


    /**
     * Flips between normal and checkbox mode and rebinds every row so the checkbox column appears
     * or disappears; selectedIds is left as is, so earlier picks survive a toggle.
     */
    public void toggleSelectionMode() {
        selectionMode = ! selectionMode;
        notifyDataSetChanged();
    }

    // Replace the contents of a view (invoked by the layout manager)
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(ResultViewHolder holder, int position) {
        ((TextView)holder.layout.findViewById(R.id.date_tv)).setVisibility(View.VISIBLE);
        ((TextView)holder.layout.findViewById(R.id.time_tv)).setVisibility(View.GONE);

        ((TextView)holder.layout.findViewById(R.id.resource_tv)).setVisibility(View.VISIBLE);
        ((TextView)holder.layout.findViewById(R.id.employee_tv)).setVisibility(View.VISIBLE);

        ((ImageView)holder.layout.findViewById(R.id.grpColor_iv)).setVisibility(View.VISIBLE);
        // The date comes from the item's timeMillis; the time view is hidden and blanked, so a row
        // shows the formatted date together with resource and employee.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(items.get(position).timeMillis);
        ((TextView)holder.layout.findViewById(R.id.date_tv)).setText(
            DateTimeUtils.formatDateTime(activity, calendar)
        );

        ((TextView)holder.layout.findViewById(R.id.time_tv)).setText("");

        ((TextView)holder.layout.findViewById(R.id.resource_tv)).setText(items.get(position).resource);

        ((TextView)holder.layout.findViewById(R.id.employee_tv)).setText(items.get(position).employee);

        applyRowColors(holder, position);


        // Views are recycled, so both branches set the checkbox column's visibility explicitly.
        if (! selectionMode) {
            holder.layout.findViewById(R.id.row_cb_ll).setVisibility(View.GONE);
        }
        else {
            holder.layout.findViewById(R.id.row_cb_ll).setVisibility(View.VISIBLE);

            ((CheckBox)holder.layout.findViewById(R.id.row_cb)).setOnCheckedChangeListener(null);
            // The old listener was detached just above, so setting the box from selectedIds here
            // cannot fire a listener still bound to a previous item and add or remove the wrong
            // id.
            if (selectedIds.contains(items.get(position).id)) {
                ((CheckBox)holder.layout.findViewById(R.id.row_cb)).setChecked(true);
            }
            else {
                ((CheckBox)holder.layout.findViewById(R.id.row_cb)).setChecked(false);
            }
            ((CheckBox)holder.layout.findViewById(R.id.row_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Checking adds this item's id and unchecking removes it, using the item at
                    // the position this row was bound to.
                    if (isChecked) {
                        selectedIds.add(items.get(position).id);
                    }
                    else {
                        selectedIds.remove(items.get(position).id);
                    }
                }
            });
        }

        // Tapping the header toggles the item's expanded flag, remembers this position, then
        // rebinds all rows; the next bind decides whether details show and which row animates.
        holder.layout.findViewById(R.id.row_hdr_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                items.get(position).expanded = ! items.get(position).expanded;
                selectedPosition = position;
                notifyDataSetChanged();
            }
        });

        if (items.get(position).expanded) {
            holder.layout.findViewById(R.id.row_edit_ico).setVisibility(View.VISIBLE);
            holder.layout.findViewById(R.id.row_edit_ico).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the editor for this appointment id; request code 8940 is what the
                    // hosting activity receives in its result callback.
                    Intent intent = new Intent(activity, AddAppointmentActivity.class);
                    intent.putExtra("appointment_db_id", items.get(position).id);
                    activity.startActivityForResult(intent, 8940);
                }
            });

            holder.layout.findViewById(R.id.row_calendar_ico).setVisibility(View.VISIBLE);
            holder.layout.findViewById(R.id.row_calendar_ico).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(items.get(position).timeMillis);
                    // Opens the calendar at the appointment's day; m is Calendar.MONTH, which
                    // counts from 0, so March is passed as 2.
                    Intent intent = new Intent(activity, CsAppMl21Activity.class);
                    intent.putExtra("y", calendar.get(Calendar.YEAR));
                    intent.putExtra("m", calendar.get(Calendar.MONTH));
                    intent.putExtra("d", calendar.get(Calendar.DAY_OF_MONTH));
                    activity.startActivity(intent);
                }
            });


            // Details are read from the database again on every bind of an expanded row, and the
            // query is passed on so matches in the title and note can be highlighted.
            SearchResultHelper searchResultHelper = new SearchResultHelper();
            searchResultHelper.fillRowDetails(
                activity,
                dbHelper,
                (LinearLayout) holder.layout.findViewById(R.id.item_details_container_ll),
                items.get(position).id,
                query
            );
            holder.layout.findViewById(R.id.item_details_container_ll).setVisibility(View.VISIBLE);
            // Only the row the user just tapped fades in; other expanded rows appear at once.
            if (selectedPosition == position) {
                animateDetailsVisibility((LinearLayout) holder.layout.findViewById(R.id.item_details_container_ll), true);
            }
        }
        else {
            holder.layout.findViewById(R.id.row_edit_ico).setVisibility(View.GONE);
            holder.layout.findViewById(R.id.row_calendar_ico).setVisibility(View.GONE);
            // The tapped row fades out and becomes GONE when the hide animation ends; any other
            // collapsed row is hidden immediately.
            if (selectedPosition == position) {
                View view = holder.layout.findViewById(R.id.item_details_container_ll);
                animateDetailsVisibility((LinearLayout)view, false);
            }
            else {
                View view = holder.layout.findViewById(R.id.item_details_container_ll);
                view.setVisibility(View.GONE);
            }
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    /**
     * Showing uses the fade-in; hiding uses hideAnimation with a new listener that sets this
     * layout to GONE at the end. hideAnimation is one shared instance, so each call replaces the
     * listener set by the previous one.
     */
    public void animateDetailsVisibility(final LinearLayout layout, boolean visible) {
        Animation animation = visible ? showAnimation : null;

        // hiding, or no show animation: fade out and hide at the end
        if (animation == null) {
            if (hideAnimation == null) {
                return;
            }
            hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    layout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            animation = hideAnimation;
        }

        layout.startAnimation(animation);
    }

    /**
     * Returns the selection list itself rather than a copy, so later checkbox changes show up in
     * what the caller holds.
     */
    public ArrayList<Long> getSelectedIds() {
        return selectedIds;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }
}
