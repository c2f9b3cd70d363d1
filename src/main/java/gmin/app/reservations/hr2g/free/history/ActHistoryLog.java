/*
 * Shows a list of history entries read through HistoryDb and lets the user filter, inspect, delete
 * and annotate them. The list is narrowed by a day-range limit stored in shared preferences, by a
 * mode taken from the "md" launch extra and by a search text. reloadList is the central path. It
 * queries HistoryDb.listRecent, filters the entries by substring search and hands the resulting
 * HistoryListItem list to a new HistoryAdapter. The limit popup, the search field, the delete
 * confirmation, onResume and a successful return from the closing-comment dialog all end in
 * reloadList. showFooterInfobar fills and animates a footer panel for one entry, whose edit button
 * starts DlgAddHistClosingComment. The back key first closes that footer before it finishes the
 * activity.
 */
package gmin.app.reservations.hr2g.free.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.backup.ClickableListPopup;
import app.backup.ContactEntry;
import app.backup.ContactHelper;
import app.backup.DatabaseHelper;
import app.backup.DateTimeUtils;
import app.backup.DeleteConfirmDialog;
import app.backup.HistoryDb;
import app.backup.ThemeUtils;

import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import display.ScreenSizeHelper;

import o6.HistoryAdapter;
import o6.HistoryEntryLinker;
import o6.HistoryListItem;

/**
 * Activity for viewing the history log.
 */
public class ActHistoryLog extends Activity  {

    /** Request code for started activities. */
    private final int REQUEST_EDIT = 6895;
    /** The activity context, available in member methods. */
    private Activity                context = this;

    /** The search text. Shows all if there is less than 2 characters. */
    private String                  search_etv_str = null;

    /**
     * Created in onCreate and passed to every HistoryDb call in this activity and to each new
     * HistoryAdapter.
     */
    private DatabaseHelper          dbHelper;

    private Handler                 handler = null;

    private boolean loaded = false;

    /**
     * The view mode for limiting display to days from current. 1=today, 2=two days, 3=seven days (default),
     * 4=month, 5=all.
     */
    private int limit_mode = 3;

    /** Definition of shown mode. */
    private int mode = 3;

    /**
     * Replaced by reloadList on each reload. The delete button and confirmCallback cast it to
     * HistoryAdapter, which relies on onResume having run reloadList at least once.
     */
    private RecyclerView.Adapter adapter;
    private RecyclerView historyList;
    private RecyclerView.LayoutManager layoutManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyUiTheme(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_history_log);

        this.findViewById(R.id.fotter_infobar).setVisibility(View.GONE);

        dbHelper = new DatabaseHelper(getApplicationContext());
        handler = new Handler();
        loaded = false;

        // Without the "md" extra the mode stays 3. It is passed unchanged as the last argument of
        // HistoryDb.listRecent.
        if (getIntent() != null && getIntent().hasExtra("md")) {
            mode = getIntent().getIntExtra("md", 3);
        }


        // If reading the preference throws, limit_mode keeps its default of 3, the seven-day
        // range.
        try {
            SharedPreferences settings = this.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
            limit_mode = settings.getInt(getString(R.string.appShPref_viewHistoryLogLen), 3);
        } catch (Exception e) {
        }
        // Called before any list is loaded so the button already shows the stored range.
        updateLimitIcon();
        layoutManager = new LinearLayoutManager(this);
        historyList = findViewById(R.id.rows_recycler_view);
        historyList.setLayoutManager(layoutManager);

        // top right menu btn
        findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup offers the same five ids that limitCallback compares against msg.arg1
                // to pick a limit_mode from 1 to 5.
                ClickableListPopup.showListPopup(context, limitCallback, R.layout.todo_limit_dlg,
                        new int[]{ R.id.limit_today, R.id.limit_in2days, R.id.limit_in7days,
                                R.id.limit_inMonth, R.id.limit_all },
                        context.getString(R.string.text_Limit), view);
            }
        });

        // search edit text
        ((EditText) findViewById(R.id.search_etv)).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if(s.toString() == null)
                    return;
                // Text shorter than 2 characters sets the filter to "", which reloadList treats as
                // no filter. For example "a" shows every entry and "ab" starts filtering. Every
                // text change triggers a full reload.
                if (s.toString().length() >= 2) {
                    search_etv_str = s.toString();
                } else {
                    search_etv_str = "";
                }
                reloadList();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        ((EditText) findViewById(R.id.search_etv)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Runs on both gaining and losing focus, so any focus change on the search field
                // closes an open footer.
                hideFooterInfobar(context);
            }
        });


        // top right delete btn
        findViewById(R.id.top_right_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm dialog opens only when the adapter reports at least one selected
                // row. Otherwise the tap does nothing.
                if (((HistoryAdapter) adapter).hasSelectedItems()) {
                    DeleteConfirmDialog.showDeleteDialog(v, "?", "", confirmCallback, false);
                }
            }
        });
    }

    /**
     * Acts only when msg.arg1 is the OK button id; any other value falls through without deleting.
     * The selected ids are deleted one at a time, then the list is reloaded once.
     */
    Handler.Callback confirmCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            int action = msg.arg1;
            switch (action) {
                case R.id.ok_btn:
                    // delete selected iems
                    List<Long> selectedIDs = ((HistoryAdapter) adapter).getSelectedIds();
                    for (long id : selectedIDs) {
                        HistoryDb.deleteEntry(id, context, dbHelper);
                    }
                    reloadList();
                    break;
            }
            return false;
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume makes edits made while this activity was in the background
        // show up when it returns.
        reloadList();
        adjustListWidth();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The width and footer height are taken from the current screen size, so both are
        // recomputed after rotation or resize.
        adjustListWidth();
        adjustFooterHeight();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the footer is open, back only starts its hide animation and the activity stays.
        // When it is closed, RESULT_OK is set and the activity finishes. super.onKeyDown is still
        // called in that case and for all other keys.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.findViewById(R.id.fotter_infobar).getVisibility() == View.VISIBLE) {
                hideFooterInfobar(context);
                return false;
            }
            // return code for parent activity
            setResult(Activity.RESULT_OK);
            this.finish();
        }
        super.onKeyDown(keyCode, event);
        return false;
    }


    /**
     * Reloads the history list.
     */
    @SuppressWarnings({"EnhancedSwitchMigration", "unchecked"})
    private void reloadList() {

        // Closing the footer on each reload keeps it from staying open for an entry that was just
        // deleted or filtered out.
        hideFooterInfobar(context);
        updateLimitIcon();

        SharedPreferences settings = getSharedPreferences(getApplicationContext().getPackageName(),
                Context.MODE_PRIVATE);

        // build ListItems for list adapter
        final ArrayList<HistoryListItem> historyLogList = new ArrayList<>();

        Calendar nextComplete = Calendar.getInstance();
        int itemCount = 0;

        // The entries arrive already limited by limit_mode and mode. Their order is kept, because
        // matching items are appended in sequence.
        List<ContactEntry> list = HistoryDb.listRecent(context, dbHelper, limit_mode, mode);
        for (ContactEntry historyEntry : list) {

            boolean show = true;
            // An entry is shown if the search text occurs in any of these columns: title, resource
            // text, employee text, participant names, description, progress or closing comment.
            // String.contains is case-sensitive, so "Ab" does not match "ab". Null columns are
            // skipped.
            if (search_etv_str != null  && !search_etv_str.isEmpty()) {
                // do not show entries that do not meet search criteria
                show = false;
                if(historyEntry.getValues().getAsString(getString(R.string.tc_hist_title)) != null &&
                        historyEntry.getValues().getAsString(getString(R.string.tc_hist_title))
                        .contains(search_etv_str))
                    show = true;
                if(historyEntry.getValues().getAsString(getString(R.string.tc_hist_rsv_resource_text)) != null &&
                        historyEntry.getValues().getAsString(getString(R.string.tc_hist_rsv_resource_text))
                                .contains(search_etv_str))
                    show = true;
                if(historyEntry.getValues().getAsString(getString(R.string.tc_hist_rsv_employee_text)) != null &&
                        historyEntry.getValues().getAsString(getString(R.string.tc_hist_rsv_employee_text))
                                .contains(search_etv_str))
                    show = true;
                // The participants column holds person ids. These are parsed and resolved to
                // display names, so the search matches names rather than raw ids.
                if(historyEntry.getValues().getAsString(getString(R.string.tc_hist_rsv_participants_text)) != null &&
                        !historyEntry.getValues().getAsString(getString(R.string.tc_hist_rsv_participants_text)).isEmpty()) {
                    String personText = "";
                    List<Long> personIDs = AppointmentDb.parsePersonIds(
                            historyEntry.getValues().getAsString(getString(R.string.tc_hist_rsv_participants_text)));
                    for (long personID : personIDs) {
                        String personName = ContactHelper.getDisplayName(context, dbHelper, personID, 2);
                        // Null or empty names are skipped, so no stray separators appear. For
                        // example, names "A", "" and "B" give "A, B".
                        if (personName != null && !personName.isEmpty()) {
                            if (!personText.isEmpty())
                                personText += ", ";
                            personText += personName;
                        }
                    }
                    if(personText.contains(search_etv_str))
                        show = true;
                }
                if(historyEntry.getValues().getAsString(getString(R.string.tc_hist_desc)) != null &&
                        historyEntry.getValues().getAsString(getString(R.string.tc_hist_desc))
                                .contains(search_etv_str))
                    show = true;
                if(historyEntry.getValues().getAsString(getString(R.string.tc_hist_progress)) != null &&
                        historyEntry.getValues().getAsString(getString(R.string.tc_hist_progress))
                                .contains(search_etv_str))
                    show = true;
                if(historyEntry.getValues().getAsString(getString(R.string.tc_hist_closing_comment)) != null &&
                        historyEntry.getValues().getAsString(getString(R.string.tc_hist_closing_comment))
                                .contains(search_etv_str))
                    show = true;
            }

            if (show) {
                String closingComment = historyEntry.getValues().getAsString(getString(R.string.tc_hist_closing_comment));
                // Shortens the comment for the row only: anything over 50 characters becomes the
                // first 47 plus "...". For example, a 60-character comment becomes 47 + 3 = 50
                // characters. The footer still shows the full text.
                if (closingComment != null && closingComment.length() > 50)
                    closingComment = closingComment.substring(0, 47) + "...";

                HistoryListItem nextItem = new HistoryListItem(historyEntry.getId(),
                        historyEntry.getValues().getAsLong(getString(R.string.tc_hist_rsv_from_ts)),
                        historyEntry.getValues().getAsLong(getString(R.string.tc_hist_complete_ts)),
                        historyEntry.getValues().getAsString(getString(R.string.tc_hist_title)),
                        closingComment
                        );

                // itemCount always equals the list size here, so this insert is an append.
                historyLogList.add(itemCount, nextItem);
                itemCount++;
            }
        }
        // A new adapter is built on every reload instead of updating the old one.
        adapter = new HistoryAdapter(this, dbHelper, historyLogList);
        historyList.setAdapter(adapter);
    }

    /** Hide the footer info bar. */
    private void hideFooterInfobar(final Activity context) {

        // The view is set to GONE only when the hide animation ends. Until then it is still
        // VISIBLE, so a second call during the animation restarts it.
        if (findViewById(R.id.fotter_infobar).getVisibility() != View.VISIBLE)
            return;
        Animation animation2 = AnimationUtils.loadAnimation(context.getApplicationContext(),
                R.anim.anim_hide_fotter_infobar);
        animation2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {}
            @Override
            public void onAnimationRepeat(Animation arg0) {}
            @Override
            public void onAnimationEnd(Animation arg0) {
                context.findViewById(R.id.fotter_infobar).setVisibility(View.GONE);
            }
        });
        context.findViewById(R.id.fotter_infobar).startAnimation(animation2);
    }

    /** Updates the icon to select the list length. */
    private void updateLimitIcon() {
        // -1 marks a limit_mode outside 1..5. In that case the button keeps whatever icon and
        // background it had.
        int img_attr_id = -1;
        switch (limit_mode) {
            case 1:
                img_attr_id = R.attr.ic_listlen_0d_drawable;
                break;
            case 2:
                img_attr_id = R.attr.ic_listlen_2d_drawable;
                break;
            case 3:
                img_attr_id = R.attr.ic_listlen_7d_drawable;
                break;
            case 4:
                img_attr_id = R.attr.ic_listlen_30d_drawable;
                break;
            case 5:
                img_attr_id = R.attr.ic_listlen_all_drawable;
                break;
        }
        if(img_attr_id==-1)
            return;

        // The top right button's icon shows the list length.
        this.findViewById(R.id.top_right_btn).setBackgroundResource(
                ThemeUtils.getThemeAttrResourceId(context, R.attr.todoRowBackground));
        ((ImageView) this.findViewById(R.id.top_right_btn)).setImageResource(
                ThemeUtils.getThemeAttrResourceId(context, img_attr_id));
    }

    /**
     * Maps the popup choice to limit_mode and saves it with commit, a synchronous write, so the
     * next onCreate reads it back. If the write throws, the new limit still applies for this
     * session. An unrecognised id leaves limit_mode unchanged but still saves and reloads.
     */
    final Handler.Callback limitCallback = new Handler.Callback() {
        @SuppressWarnings("deprecation")
        @Override
        public boolean handleMessage(Message msg) {

            int action = msg.arg1;
            switch (action) {
                case R.id.limit_today:
                    limit_mode = 1;
                    break;
                case R.id.limit_in2days:
                    limit_mode = 2;
                    break;
                case R.id.limit_in7days:
                    limit_mode = 3;
                    break;
                case R.id.limit_inMonth:
                    limit_mode = 4;
                    break;
                case R.id.limit_all:
                    limit_mode = 5;
                    break;
            }
            // save settings
            try {
                SharedPreferences settings = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = settings.edit();
                edit.putInt(getString(R.string.appShPref_viewHistoryLogLen), limit_mode);
                edit.commit();
            } catch (Exception e) {
                ;
            }
            updateLimitIcon();
            reloadList();
            return true;
        }
    };

    private void adjustListWidth() {
        // set list view size
        int screenWidth = ScreenSizeHelper.getScreenWidth(context);
        // Skips tiny or unknown widths. Otherwise the list gets the screen width minus the margin
        // on both sides, for example 1080 - 2*24 = 1032 pixels.
        if(screenWidth > 10) {
            findViewById(R.id.rows_recycler_view).setMinimumWidth(screenWidth
                    - 2*getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin));
        }

    }

    private void adjustFooterHeight() {
        // set footer size
        int screenHeight = ScreenSizeHelper.getScreenHeight(context);
        // Sets the footer panel to 40% of the screen height, for example 2000 * 0.4 = 800 pixels,
        // both as minimum height and as layout height.
        if(screenHeight > 20) {
            findViewById(R.id.fotter_infobar_rl).setMinimumHeight((int) (screenHeight *0.4F));
        }
        if(screenHeight > 20) {
            findViewById(R.id.fotter_infobar_rl).getLayoutParams().height = (int) (screenHeight * 0.4F);
        }
    }

    public void showFooterInfobar(final long id) {
        // If no values are found for the id, the method returns before touching the footer, so it
        // stays as it was.
        ContentValues values = HistoryDb.loadValues(id, context, dbHelper);
        if (values == null)
            return;

        adjustFooterHeight();
        Calendar nextCalendar = Calendar.getInstance();
        nextCalendar.setTimeInMillis(values.getAsLong(getString(R.string.tc_hist_complete_ts)));
        ((TextView) findViewById(R.id.fotter_ib_tv1)).setText(DateTimeUtils.formatDayMonthYear(context, nextCalendar));

        String commentStr = values.getAsString(getString(R.string.tc_hist_closing_comment));
        // The text is cleared as well as hidden, so a comment from a previously shown entry cannot
        // remain in the view.
        if(commentStr != null && !commentStr.isEmpty()) {
            ((TextView) this.findViewById(R.id.fotter_closing_comment_tv)).setText(commentStr);
            ((TextView) this.findViewById(R.id.fotter_closing_comment_tv)).setVisibility(View.VISIBLE);
        }
        else {
            ((TextView) this.findViewById(R.id.fotter_closing_comment_tv)).setText("");
            ((TextView) this.findViewById(R.id.fotter_closing_comment_tv)).setVisibility(View.GONE);
        }

        // add event handlers
        HistoryEntryLinker entryLinker = new HistoryEntryLinker();
        entryLinker.link(context, dbHelper, id);
        // The listener is replaced each time the footer opens and captures this call's id, so the
        // edit button always targets the entry currently shown.
        findViewById(R.id.fotter_edit_btn).setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void onClick(View v) {

                // hide info bar
                hideFooterInfobar(context);
                // Only a RESULT_OK return under REQUEST_EDIT makes onActivityResult reload the
                // list.
                Intent launchEditIntent = new Intent(context, DlgAddHistClosingComment.class);
                launchEditIntent.putExtra("id", id);
                startActivityForResult(launchEditIntent, REQUEST_EDIT);
            }
        });

        // show the info layout
        findViewById(R.id.fotter_infobar).setVisibility(View.VISIBLE);
        Animation summaryAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_fotter_infobar);
        context.findViewById(R.id.fotter_textinfo_bar_ll).startAnimation(summaryAnimation);
        context.findViewById(R.id.fotter_edit_btn).startAnimation(summaryAnimation);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled edit, or the dialog's result 0 when it has no id, leaves the list untouched.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_EDIT:
                reloadList();
                break;
            default:
                break;
        }
    }

}
