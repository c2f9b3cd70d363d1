/*
 * Shows a list of contacts to tick and returns the ticked contacts' phone numbers or e-mail
 * addresses, depending on the "ct" extra (1 or 2), as one comma-joined string under "iss".
 * onCreate reads the extras, seeds the selection from "idss" and wires the name filter and the OK
 * and cancel buttons. onStart loads the contacts and builds the rows. Each row checkbox keeps
 * selectedIds in step with its state, and handleClick turns selectedIds into the result. The
 * persons list, selectedIds and contactType are the state these steps share, so a rebuild of the
 * rows keeps the ticks.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Objects;
import java.util.regex.Pattern;

import app.backup.ContactEntry;
import app.backup.ContactHelper;
import app.backup.DatabaseHelper;
import app.backup.AppConfig;
import app.backup.ThemeUtils;
import widget.RecipientCheckBox;

public class SelPersonsAct extends Activity {
    LinearLayout.LayoutParams checkBoxParams;
    LinearLayout.LayoutParams labelParams;
    Activity activity = this;
    AppConfig helper= null;
    DatabaseHelper database = null;
    ContentValues settings = null;
    /**
     * Static, so it is shared by every instance of this activity; it is replaced on each onStart
     * and read by buildRows and handleClick.
     */
    private static ArrayList<ContactEntry> persons = new ArrayList<ContactEntry>();
    /**
     * Ids of the ticked contacts in the order they were ticked. The row listeners add an id only
     * when it is absent and remove it when unticked, and the OK handler reads the list in this
     * order.
     */
    ArrayList<Long> selectedIds=new ArrayList<>();
    // 1 = phone numbers, 2 = e-mail addresses
    int contactType = 0;

    /**
     * Echoed back under "svi" in the OK result when it is not -1.
     */
    int selectedIndex=-1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ThemeUtils.applyUiTheme(activity);
        setContentView(R.layout.sel_persons_act);

        ((TextView)findViewById(R.id.hdr_label)).setText(getString(R.string.text_CustomersC));

        // contactType stays 0 when there is no intent; with 0 no row is hidden and the OK result
        // string stays empty.
        if (getIntent()!=null){
            contactType = getIntent().getIntExtra("ct",0);
            selectedIndex = getIntent().getIntExtra("svi",-1);
        }
        helper = new AppConfig(getApplicationContext());

        settings = AppConfig.readConfig(getApplicationContext());

        database = new DatabaseHelper(getApplicationContext());

        selectedIds = AppointmentDb.parsePersonIds(getIntent().getStringExtra("idss"));

        // Each contact checkbox gets the height of an edit text; buildRows reuses this object for
        // every row, so it must exist before onStart builds them.
        checkBoxParams= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int)(getResources().getDimensionPixelSize(R.dimen.edit_text_height)*1.f));
        checkBoxParams.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding),0,getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0);
        checkBoxParams.gravity= Gravity.CENTER_VERTICAL;

        labelParams= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),0,getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0);
        labelParams.gravity=Gravity.CENTER_VERTICAL;

        ((EditText)findViewById(R.id.filter_edit)).setText("");
        ((EditText)findViewById(R.id.filter_edit)).setHint(getApplicationContext().getResources().getString(R.string.text_enter_name_prompt));
        ((EditText)findViewById(R.id.filter_edit)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            // The whole list is rebuilt on every edit; ticks survive because each new checkbox is
            // re-checked from selectedIds.
            @Override
            public void afterTextChanged(Editable s) {
                // When entered text changed
                // ... refresh the list according the filter
                buildRows();
            }
        });

        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick(v);
            }
        };
        findViewById(R.id.ok_btn).setOnClickListener(buttonListener);
        findViewById(R.id.cancel_btn).setOnClickListener(buttonListener);

        // The progress overlay stays until onStart has loaded the contacts and built the rows.
        findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
    }


    @Override
    protected void onStart() {
        super.onStart();

        ((LinearLayout)findViewById(R.id.data_rows_ll)).removeAllViews();

        // Reloaded on every start, so contacts changed elsewhere appear on return to this screen.
        persons = ContactHelper.loadSummaries(activity, database);

        refresh();

        findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (database!=null) {
            database.close();
        }
        super.onDestroy();
    }

    /**
     * The OK and cancel buttons are given this listener in onCreate.
     */
    private void handleClick(View v) {
        Intent returnIntent = new Intent();
        // Cancel returns an empty intent; the OK branch below does not run because the clicked
        // view has a different id.
        if (v.getId()==R.id.cancel_btn){
            setResult(RESULT_CANCELED, returnIntent);
            finish();
        }
        if (v.getId()==R.id.ok_btn){
            // Selected ids are walked in order, with a comma before each one after the first
            // non-empty text. Example: ids [3, 7] with contactType 1 and numbers "111" and "222"
            // give "111,222". If the first value is empty, the second is added without a leading
            // comma, giving "222".
            String associatedPersonsValues ="";
            for (long personId:selectedIds) {
                if (associatedPersonsValues.length()>0){
                    associatedPersonsValues+=",";
                }
                // Linear scan for the matching contact; an id with no match adds nothing, but a
                // comma may already have been added for it.
                for(ContactEntry ce: persons) {
                    if (ce.getId()==personId){
                        if (contactType==1){
                            associatedPersonsValues+= Objects.toString(ce.getValues().getAsString(getString(R.string.tc_user_tel_no)), "");
                        } else if (contactType==2){
                            associatedPersonsValues+= Objects.toString(ce.getValues().getAsString(getString(R.string.tc_user_email)), "");
                        }
                    }
                }
            }
            returnIntent.putExtra("iss", associatedPersonsValues);
            if (selectedIndex!=-1) {
                returnIntent.putExtra("svi", selectedIndex);
            }
            // contactType is 0 when no "ct" extra was given, so "ct" is still returned in that
            // case.
            if (contactType!=-1) {
                returnIntent.putExtra("ct", contactType);
            }
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    private void refresh() {
        buildRows();
    }

    /**
     * Build rows with customer details
     */
    private void buildRows(){
        // Rebuilds every row from persons, the current filter text and selectedIds; it is called
        // on start and after every filter edit.
        LinearLayout data_rows_ll = findViewById(R.id.data_rows_ll);
        data_rows_ll.removeAllViews();

        // Configuration
        LinearLayout.LayoutParams checkedLastUsedLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        checkedLastUsedLp.topMargin=checkedLastUsedLp.bottomMargin=getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);

        // "select all / unselect all"-checkbox
        int cbBtnDrawableId = ThemeUtils.getThemeAttrResourceId(activity, R.attr.cb_custom);
        RecipientCheckBox selAllCb = new RecipientCheckBox(activity, -1);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // One rowParams object is shared by the select-all row and every contact row.
        rowParams.topMargin=checkedLastUsedLp.bottomMargin=getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);

        selAllCb = new RecipientCheckBox(activity, -1);
        selAllCb.setButtonDrawable(cbBtnDrawableId);
        selAllCb.setChecked(false);
        selAllCb.setSingleLine();
        selAllCb.setText("");
        selAllCb.setPadding(0,0,0,0);
        selAllCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Sets every RecipientCheckBox in the shown rows, so only contacts that pass the
                // filter are ticked or unticked. Each contact checkbox's own listener then updates
                // selectedIds.
                for(int ii=0;ii<((LinearLayout)findViewById(R.id.data_rows_ll)).getChildCount();ii++) {
                    if (((LinearLayout)findViewById(R.id.data_rows_ll)).getChildAt(ii) instanceof LinearLayout) {
                        LinearLayout guestBasicinfo_ll = (LinearLayout) ((LinearLayout)findViewById(R.id.data_rows_ll)).getChildAt(ii);
                        for(int ji=0;ji<guestBasicinfo_ll.getChildCount();ji++) {
                            if (guestBasicinfo_ll.getChildAt(ji) instanceof RecipientCheckBox) {
                                ((RecipientCheckBox) guestBasicinfo_ll.getChildAt(ji)).setChecked(isChecked);
                            }
                        }
                    }
                }

            }
        });

        TextView selLabel = new TextView(activity);
        selLabel.setTextAppearance(activity, R.style.dataForm_labelStyle);
        selLabel.setSingleLine();
        selLabel.setText("");
        selLabel.setTextColor(ThemeUtils.getThemeAttrColor(activity, R.attr.textWhiteColor));
        selLabel.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding),
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));

        LinearLayout selectAllRow = new LinearLayout(activity);
        selectAllRow.setOrientation(LinearLayout.HORIZONTAL);
        selectAllRow.addView(selAllCb, checkBoxParams);
        selectAllRow.addView(selLabel);

        ((LinearLayout)findViewById(R.id.data_rows_ll)).addView(selectAllRow, rowParams);

        // Data rows
        for (ContactEntry ce:persons){
            LinearLayout guestBasicinfo_ll = new LinearLayout(activity);
            guestBasicinfo_ll.setOrientation(LinearLayout.HORIZONTAL);
            guestBasicinfo_ll.setPadding(0,0,0,0);

            // Show only names with filter match
            if (((EditText)findViewById(R.id.filter_edit)).getText().toString().trim().length()>0) {
                // Pattern.quote makes the typed text literal, and the surrounding ".*" turns
                // matches() into a substring test. Example: typing " Ann " gives "ann", which
                // matches the surname "Hannah" once it is lowercased.
                String filterRegEx = ".*"+Pattern.quote(((EditText)findViewById(R.id.filter_edit)).getText().toString().trim().toLowerCase())+".*";
                // A missing surname or first name is treated as empty text here.
                if (Objects.toString(ce.getValues().getAsString(activity.getString(R.string.tc_user_surname)), "").toLowerCase().matches(filterRegEx) ||
                        Objects.toString(ce.getValues().getAsString(activity.getString(R.string.tc_user_name)), "").toLowerCase().matches(filterRegEx)
                ) {
                }
                else {
                    continue;
                }
            }
            /**
             * Checkbox
             */
            // Id of the user is required for checkbox handlers
            final long personId = ce.getId();
            // The contact id is stored in the checkbox itself and also captured by the listener
            // below.
            final RecipientCheckBox personCb = new RecipientCheckBox(activity, ce.getId());
            personCb.setButtonDrawable(cbBtnDrawableId);
            personCb.setChecked(false);
            personCb.setSingleLine();
            personCb.setText("");
            personCb.setTextColor(ThemeUtils.getThemeAttrColor(activity, R.attr.textWhiteColor));
            personCb.setPadding(0,0,0,0);
            personCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked){
                        if(selectedIds.contains(personId)) {
                            // Long.valueOf selects remove(Object), so the id value is removed
                            // rather than an element at an index.
                            selectedIds.remove(Long.valueOf(personId));
                        }
                    } else {
                        if(!selectedIds.contains(personId)) {
                            selectedIds.add(Long.valueOf(personId));
                        }
                    }
                }
            });
            // The listener is already attached, so this check fires it, but the add is skipped
            // because the id is present.
            if (selectedIds.size()>0) {
                if (selectedIds.contains(ce.getId())){
                    personCb.setChecked(true);
                }
            }
            guestBasicinfo_ll.addView(personCb, checkBoxParams);

            /**
             * Text label
             */
            String surname = ce.getValues().getAsString(getString(R.string.tc_user_surname));
            String displayedName="";
            if (surname!=null && !surname.isEmpty()) {
                displayedName+= surname +" "+ ce.getValues().getAsString(getString(R.string.tc_user_name));
            }
            String name = ce.getValues().getAsString(getString(R.string.tc_user_name));

            boolean isSkipped=false;
            // With type 1 a contact without a phone number is hidden, and with type 2 a contact
            // without an e-mail address is hidden. Other types hide no one. A hidden contact
            // already in selectedIds stays selected and adds empty text on OK.
            if (contactType==1 && (ce.getValues().getAsString(getString(R.string.tc_user_tel_no))==null ||
                            ce.getValues().getAsString(getString(R.string.tc_user_tel_no)).isEmpty())
            ){
                isSkipped=true;
            } else if (contactType==2 && (ce.getValues().getAsString(getString(R.string.tc_user_email))==null ||
                            ce.getValues().getAsString(getString(R.string.tc_user_email)).isEmpty())
            ){
                isSkipped=true;
            }
            if (isSkipped){
                continue;
            }
            /**
             * Text label (surname + name)
             */
            TextView itemName = new TextView(activity);
            itemName.setTextAppearance(activity, R.style.dataForm_labelStyle);
            itemName.setSingleLine();
            itemName.setGravity(Gravity.CENTER_VERTICAL);
            // The label text comes from ContactHelper for this contact id, not from the surname
            // and name read above.
            itemName.setText(ContactHelper.getDisplayName(activity, database, ce.getId(), 2));
            itemName.setTextColor(ThemeUtils.getThemeAttrColor(activity, R.attr.textWhiteColor));
            guestBasicinfo_ll.addView(itemName, labelParams);
            // Clicking the row itself does nothing
            guestBasicinfo_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            ((LinearLayout)findViewById(R.id.data_rows_ll)).addView(guestBasicinfo_ll, rowParams);
        }
    }
}
