/*
 * Binds the history log's entries to rows and keeps, inside the adapter, the ids the user has
 * ticked for deletion. onBindViewHolder fills each row, wires its checkbox to selectedIds and its
 * tap to the activity's footer. The activity reads the selection through hasSelectedItems and
 * getSelectedIds.
 */
package o6;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.history.ActHistoryLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.backup.DatabaseHelper;
import app.backup.DateTimeUtils;

/**
 * Rows of the history log: the entry's time (the reservation's start, or the completion time of a
 * task), its title and closing comment. The box of a row selects it for delete; a tap on the row
 * opens its footer.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.RowHolder> {

    private ActHistoryLog activity;
    private ArrayList<HistoryListItem> items;
    /**
     * Ids of the ticked rows, kept by id rather than by position so the selection survives
     * scrolling and rebinding.
     */
    private ArrayList<Long> selectedIds = new ArrayList<>();

    public static class RowHolder extends RecyclerView.ViewHolder {
        public LinearLayout layout;
        public RowHolder(LinearLayout layout) {
            super(layout);
            this.layout = layout;
        }
    }

    public HistoryAdapter(ActHistoryLog activity, DatabaseHelper dbHelper, ArrayList<HistoryListItem> items) {
        this.activity = activity;
        this.items = items;
    }

    public boolean hasSelectedItems() {
        return !selectedIds.isEmpty();
    }

    public List<Long> getSelectedIds() {
        // Returns the live list, not a copy, so a caller's changes act on the adapter's selection.
        return selectedIds;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.history_log_row, parent, false);
        return new RowHolder(layout);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        final HistoryListItem item = items.get(position);

        Calendar calendar = Calendar.getInstance();
        // A null or -1 reservation start marks a task entry, which is shown at its completion
        // time.
        calendar.setTimeInMillis(item.getRsvFromTs() != null && item.getRsvFromTs() != -1
                ? item.getRsvFromTs() : item.getCompleteTs());
        ((TextView) holder.layout.findViewById(R.id.date_tv)).setText(DateTimeUtils.formatDateTime(activity, calendar));
        ((TextView) holder.layout.findViewById(R.id.title_tv)).setText(item.getTitle());

        TextView commentTv = holder.layout.findViewById(R.id.info_tv);
        boolean hasComment = item.getClosingComment() != null && !item.getClosingComment().isEmpty();
        commentTv.setText(hasComment ? item.getClosingComment() : "");
        // Rows without a comment hide the view so it takes no space.
        commentTv.setVisibility(hasComment ? View.VISIBLE : View.GONE);

        CheckBox checkBox = holder.layout.findViewById(R.id.row_cb);
        // The old listener is removed first: a recycled holder still carries the previous item's
        // listener, and setChecked would otherwise change that item's selection.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(selectedIds.contains(item.getId()));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Removing before adding keeps each id in the list at most once; Long.valueOf
                // makes this remove(Object) rather than removal by index.
                selectedIds.remove(Long.valueOf(item.getId()));
                if (checked)
                    selectedIds.add(item.getId());
            }
        });

        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showFooterInfobar(item.getId());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
