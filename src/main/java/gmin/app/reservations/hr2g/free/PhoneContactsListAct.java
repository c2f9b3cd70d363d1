/*
 * Lets the user pick phone contacts and copies the checked ones into the app database. onCreate
 * requests permissions and wires OK to SaveContactsTask. Each onStart runs LoadContactsTask, which
 * reads contact rows into the contactRows field off the main thread and then builds one checkbox
 * row per contact, plus a select-all row at the top. The selection lives only in those views, as
 * ContactCheckBox instances carrying the phonebook id. SaveContactsTask walks the rows, inserts
 * every checked contact through ContactHelper and finishes the activity.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.backup.ContactHelper;
import app.backup.ContactsReader;
import app.backup.DatabaseHelper;
import app.backup.PermissionHelper;
import app.backup.ServantIds;
import app.backup.ThemeUtils;

/**
 * Lists the phone's contacts and imports the checked ones into the app database.
 */
public class PhoneContactsListAct extends Activity {

    Activity activity = this;

    DatabaseHelper dbHelper = null;
    /**
     * Written by LoadContactsTask in the background and read in its onPostExecute. Each entry is a
     * label followed by cxn: and the contact id. If reading throws, the field keeps its previous
     * value, which is null on the first load.
     */
    private String[] contactRows;
    Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyUiTheme(this.activity);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sel_persons_act);

        // The filter row and add button are hidden; any exception while hiding the add button is
        // ignored.
        findViewById(R.id.filter_row_rl).setVisibility(View.GONE);

        try {
            findViewById(R.id.add_btn).setVisibility(View.GONE);
        } catch (Exception e) {
        }

        dbHelper = new DatabaseHelper(getApplicationContext());

        // OK/CANCEL
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving runs off the main thread, and the task finishes the activity when it is
                // done.
                new SaveContactsTask().execute();
            }
        });
        // Request code 1 is passed back to onRequestPermissionsResult below.
        PermissionHelper.requestPermissions(activity, handler, 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dbHelper != null) {
            dbHelper.close();
        }
        findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // When the permission helper returns 0, the activity restarts itself after 400 ms so the
        // new instance's onStart loads the contacts. The result -1 equals RESULT_OK for this
        // instance's caller.
        if (PermissionHelper.onRequestPermissionsResult(this, handler, requestCode, permissions, grantResults) == 0) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // restart this activity
                    activity.setResult(-1);
                    activity.finish();
                    activity.startActivity(new Intent(activity, activity.getClass()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }, 400);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        loadContacts();
    }

    private void loadContacts() {
        new LoadContactsTask().execute();
    }

    /**
     * Shows the progress overlay, pauses, reads the contact rows, then builds the list on the main
     * thread. An exception while reading is only printed.
     */
    private class LoadContactsTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected void onPreExecute() {
            findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                synchronized (this) {
                    // x runs from 0 to 4, so wait is called five times, about 750 ms in all, on
                    // the task's own monitor before the read starts.
                    int x = 0;
                    while (x <= 4) {
                        wait(150);
                        x++;
                    }
                    contactRows = ContactsReader.readContactRows(activity, dbHelper);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Void result) {

            int checkDrawable = ThemeUtils.getThemeAttrResourceId(activity, R.attr.cb_custom);
            int colorWhite = ThemeUtils.getThemeAttrColor(activity, R.attr.textWhiteColor);

            LinearLayout dataLay = findViewById(R.id.data_rows_ll);
            // Clearing first means each onStart rebuilds the list from scratch, which drops any
            // checks made before.
            dataLay.removeAllViews();

            // All three layouts share the edit-text height. lpView1 holds the checkbox with only a
            // right margin, lpView2 holds the name with margins on both sides, and lpView3 places
            // the whole row in the list.
            LinearLayout.LayoutParams lpView2 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, (int) (getResources().getDimensionPixelSize(R.dimen.edit_text_height) * 1.0f));
            lpView2.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0);
            lpView2.gravity = Gravity.CENTER_VERTICAL;
            // the CheckBox shall be small
            LinearLayout.LayoutParams lpView1 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, (int) (getResources().getDimensionPixelSize(R.dimen.edit_text_height) * 1.0f));
            lpView1.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0);
            lpView1.gravity = Gravity.CENTER_VERTICAL;

            LinearLayout.LayoutParams lpView3 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, (int) (getResources().getDimensionPixelSize(R.dimen.edit_text_height) * 1.0f));
            lpView3.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0);
            lpView3.gravity = Gravity.CENTER_VERTICAL;

            // With no rows the list stays empty, without even the select-all row, and only the
            // progress overlay is hidden.
            if (contactRows == null) {
                findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                return;
            }
            // Select ALL
            addSelectAllRow(lpView1);

            for (int i = 0; i < contactRows.length; i++) {
                // "cxn:" identifies that a contact id is present
                if (contactRows[i].indexOf("cxn:") > 0) {
                    // The id is everything after cxn:, and the label is everything before it,
                    // trimmed; for "Label cxn:42" the box gets id 42 and the text shows Label.
                    // Rows where the marker is missing or at position 0 fail the test above and
                    // get no row.
                    Integer cxnId = Integer.parseInt(contactRows[i].substring(contactRows[i].indexOf("cxn:") + 4, contactRows[i].length()));
                    String lblStr = contactRows[i].substring(0, contactRows[i].indexOf("cxn:")).trim();

                    // create row
                    LinearLayout rowLL = new LinearLayout(activity);
                    rowLL.setOrientation(LinearLayout.HORIZONTAL);
                    rowLL.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 1, 0, 0, 0);

                    // The checkbox carries the contact id, which saveSelectedContacts reads back
                    // to decide what to import.
                    ContactCheckBox checkCB = new ContactCheckBox(getApplicationContext(), cxnId);
                    checkCB.setPadding(0, 0, 0, 0);
                    checkCB.setButtonDrawable(checkDrawable);
                    rowLL.addView(checkCB, lpView1);

                    // contact name
                    TextView tName = new TextView(getApplicationContext());
                    tName.setContentDescription("cn_" + i);
                    tName.setText(lblStr);
                    ThemeUtils.setTextViewStyle(activity, tName, R.style.dataForm_labelStyle);
                    tName.setTextColor(colorWhite);
                    tName.setBackgroundColor(0xcccccc);
                    tName.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 2, 0, 0, 0);
                    tName.setGravity(Gravity.CENTER_VERTICAL);
                    rowLL.addView(tName, lpView2);

                    dataLay.addView(rowLL, lpView3);
                }
            }
            dataLay.invalidate();

            findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
        }
    }

    /**
     * Builds a row with the select-all box (id -1, so saving skips it) and a spacer button, and
     * inserts it at index 0 so it stays above the contacts. Its listener sets every
     * ContactCheckBox one level inside each row to the same state, its own box included. A
     * CompoundButton notifies listeners only on a real change, so this does not call the listener
     * again.
     */
    private void addSelectAllRow(LinearLayout.LayoutParams itemParams) {

        LinearLayout dataLay = findViewById(R.id.data_rows_ll);
        // Select ALL
        LinearLayout selLL = new LinearLayout(activity);
        selLL.setOrientation(LinearLayout.HORIZONTAL);
        selLL.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        selLL.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) + activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0, 0, 0);
        ContactCheckBox selectAllCB = new ContactCheckBox(getApplicationContext(), -1);
        selectAllCB.setPadding(0, 0, 0, 0);
        selectAllCB.setButtonDrawable(ThemeUtils.getThemeAttrResourceId(activity, R.attr.cb_custom));
        selLL.addView(selectAllCB, itemParams);
        // transparent spacer
        Button btnSpace = new Button(getApplicationContext());
        btnSpace.setBackgroundColor(0xcccccc);
        selLL.addView(btnSpace, itemParams);
        dataLay.addView(selLL, 0);
        selectAllCB.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // select/deselect all contacts
            for (int i = 0; i < ((LinearLayout) findViewById(R.id.data_rows_ll)).getChildCount(); i++) {
                if (((LinearLayout) findViewById(R.id.data_rows_ll)).getChildAt(i) instanceof LinearLayout) {
                    LinearLayout ll = (LinearLayout) ((LinearLayout) findViewById(R.id.data_rows_ll)).getChildAt(i);
                    for (int j = 0; j < ll.getChildCount(); j++) {
                        if (ll.getChildAt(j) instanceof ContactCheckBox) {
                            try {
                                ((ContactCheckBox) ll.getChildAt(j)).setChecked(isChecked);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * CheckBox that remembers the phonebook contact id it stands for; -1 marks the select-all box.
     */
    class ContactCheckBox extends CheckBox {
        private int contactId;

        public ContactCheckBox(Context context, int cid) {
            super(context);
            this.contactId = cid;
        }

        int getContactId() {
            return this.contactId;
        }
    }

    /**
     * Walks the row layouts and inserts every checked contact. The select-all box has id -1 and is
     * skipped. Each contact gets the default group when one exists.
     */
    private void saveSelectedContacts() {
        // insert every checked contact into the database
        ContentValues cValues = new ContentValues();
        for (int i = 0; i < ((LinearLayout) findViewById(R.id.data_rows_ll)).getChildCount(); i++) {
            if (((LinearLayout) findViewById(R.id.data_rows_ll)).getChildAt(i) instanceof LinearLayout) {
                LinearLayout ll = (LinearLayout) ((LinearLayout) findViewById(R.id.data_rows_ll)).getChildAt(i);
                for (int j = 0; j < ll.getChildCount(); j++) {
                    if (ll.getChildAt(j) instanceof ContactCheckBox) {
                        if (((ContactCheckBox) ll.getChildAt(j)).isChecked() && ((ContactCheckBox) ll.getChildAt(j)).getContactId() != -1) {
                            // insert contact to DB
                            ContentValues vFields = ContactsReader.readContactValues(activity, ((ContactCheckBox) ll.getChildAt(j)).getContactId());
                            // The same ContentValues is reused, so clearing it keeps a group id
                            // set for one contact from carrying over to the next when no default
                            // group is found.
                            cValues.clear();
                            // The phonebook id is stored together with the values read under fn,
                            // nm, tn, em and ad. Those are trimmed and stored in the surname,
                            // name, phone, email and address columns.
                            cValues.put(getResources().getString(R.string.tc_user_phonebook_id), ((ContactCheckBox) ll.getChildAt(j)).getContactId());
                            cValues.put(getResources().getString(R.string.tc_user_surname), vFields.getAsString("fn").trim());
                            cValues.put(getResources().getString(R.string.tc_user_name), vFields.getAsString("nm").trim());
                            cValues.put(getResources().getString(R.string.tc_user_tel_no), vFields.getAsString("tn").trim());
                            cValues.put(getResources().getString(R.string.tc_user_email), vFields.getAsString("em").trim());
                            cValues.put(getResources().getString(R.string.tc_user_address), vFields.getAsString("ad").trim());
                            // The default group is looked up again for each checked contact, and
                            // its id column is stored as the contact's group id.
                            ContentValues servant = ServantIds.getDefaultServant(activity, dbHelper);
                            if (servant != null && servant.size() > 0) {
                                cValues.put(getResources().getString(R.string.tc_user_group_id), servant.getAsLong(getString(R.string.tc_id)));
                            }

                            ContactHelper.insert(cValues, activity, dbHelper);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the progress overlay, sleeps about 1.1 s, then saves the checked contacts in the
     * background. It then hides the overlay and finishes the activity whether or not saving threw,
     * since any exception is only printed.
     */
    private class SaveContactsTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected void onPreExecute() {
            findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                Thread.sleep(1100);

            } catch (Exception e) {
            }
            try {
                synchronized (this) {
                    saveSelectedContacts();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Void result) {
            findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
            activity.finish();
        }
    }
}
