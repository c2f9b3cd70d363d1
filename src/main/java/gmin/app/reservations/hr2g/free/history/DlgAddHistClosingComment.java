/*
 * Lets the user edit the closing comment of one history entry, identified by the "id" extra.
 * onCreate picks a full-screen or dialog theme from the "md" extra, ends at once with result 0
 * when no id was given, and wires the OK button. onStart then loads the entry into the header
 * date, title and comment field. OK writes the field back through HistoryDb.updateEntry, hides the
 * keyboard and finishes with RESULT_OK, which makes ActHistoryLog reload its list. The database
 * helper is closed in onDestroy.
 */
package gmin.app.reservations.hr2g.free.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import app.backup.DatabaseHelper;
import app.backup.DateTimeUtils;
import app.backup.HistoryDb;
import app.backup.ThemeUtils;

import gmin.app.reservations.hr2g.free.R;

import java.util.Calendar;

/**
 * Show a dialog to add a closing comment to a completed entry.
 */
public class DlgAddHistClosingComment extends Activity {

    // variables available in member methods
    private Activity context = this;


    /**
     * Created only after the id check in onCreate, so it stays null on the early-exit path. That
     * is why onDestroy checks it.
     */
    DatabaseHelper dbHelper = null;

    Handler handler = null;
    long entryId = -1;
    /**
     * 0 applies the app theme; any other value, including the default 1, applies the dialog theme.
     * Either way the theme is set before setContentView.
     */
    int mode = 1;

    private void hideKeyboard () {
        // Only a focused EditText holds the soft keyboard here, so other focused views are left
        // alone.
        if (context.getCurrentFocus() != null && context.getCurrentFocus()  instanceof EditText) {
            InputMethodManager inputMgr = (InputMethodManager) context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMgr.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Writes only the closing-comment column. An empty field stores "" rather than removing the
     * comment.
     */
    private void saveComment(int viewId) {
        ContentValues values = new ContentValues();
        String comment = ((EditText) findViewById(R.id.comment_et)).getText().toString();
        if(comment == null)
            comment = "";
        values.put(context.getString(R.string.tc_hist_closing_comment), comment);
        HistoryDb.updateEntry(entryId, values, context, dbHelper);

        // hide keyboard
        hideKeyboard();

        // return OK code for parent activity
        setResult(Activity.RESULT_OK);
        finish();
    }

    /** Loads the entry and shows it. */
    @SuppressWarnings("ConstantConditions")
    private void loadEntry() {
        // Because onStart calls this, returning to the activity after it was stopped reloads the
        // stored comment. That replaces any text typed but not yet saved.
        ContentValues values = HistoryDb.loadValues(entryId, context, dbHelper);
        if (values == null)
            return;

        // Read values from db and set into interface elements.
        Calendar completedCal = Calendar.getInstance();
        completedCal.setTimeInMillis(values.getAsLong(getString(R.string.tc_hist_complete_ts)));
        ((TextView) findViewById(R.id.hdr_label)).setText(DateTimeUtils.formatDayMonthYear(context, completedCal));

        // The title view is hidden when the title is null or empty, so no blank line appears above
        // the comment.
        String titleStr = "";
        if(values.getAsString(context.getString(R.string.tc_hist_title)) != null &&
                !values.getAsString(context.getString(R.string.tc_hist_title)).isEmpty())
            titleStr = values.getAsString(context.getString(R.string.tc_hist_title));
        if(!titleStr.isEmpty()) {
            ((TextView) findViewById(R.id.entry_title_tv)).setText(titleStr);
        }
        else {
            findViewById(R.id.entry_title_tv).setVisibility(View.GONE);
        }
        ((EditText) findViewById(R.id.comment_et)).setText(
                values.getAsString(context.getString(R.string.tc_hist_closing_comment)));
        // Hide the keyboard.
        hideKeyboard();
    }

    /** Reads the arguments and does the layout. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent launchIntent = getIntent();
        entryId = launchIntent.getLongExtra("id", -1);
        mode = getIntent().getIntExtra("md", 1);
        // if this is a dialog, apply dialog style, else apply not dialog style
        if(mode == 0) {
            ThemeUtils.applyUiTheme(context);
        }
        else {
            ThemeUtils.applyDialogTheme(context);
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.act_edit_history_entry_dlg);
        // The id is checked after setContentView. Result 0 equals RESULT_CANCELED, so the caller
        // does not reload. Returning here skips creating the database helper and the OK listener.
        if (entryId == -1) {
            setResult(0);
            finish();
            return;
        }


        dbHelper = new DatabaseHelper(getApplicationContext());
        handler = new Handler();

        // The description is not needed here.
        findViewById(R.id.entry_desc_tv).setVisibility(View.GONE);
        ((EditText) findViewById(R.id.comment_et)).setMinLines(4);

        // add event handler
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveComment(v.getId());
            }
        });
    }


    /** Close the db helper. */
    @Override
    protected void onDestroy() {
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The entry is loaded here rather than in onCreate, so the fields are refilled from the
        // database each time the activity becomes visible.
        loadEntry();
    }
}
