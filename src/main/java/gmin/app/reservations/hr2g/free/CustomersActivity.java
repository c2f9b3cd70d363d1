/*
 * Shows the stored customers as a filterable list of tappable rows and sends per-customer actions
 * (edit, reservation search, timeline, call, SMS, e-mail, WhatsApp, map location, delete) to other
 * screens or dialogs. populateCustomerRows rebuilds every row from the records CustomerRepository
 * returns, keeping those whose name fields or third field contain the filter text. It runs on each
 * keystroke, on start, on resume, on configuration change and after a child activity returns. A
 * tap on a row either opens the action popup or, when the activity was started with the "ppm"
 * extra set, returns that customer's id as "pid" and finishes. The popup, the long-tap service
 * dialog and the delete confirmation all act on the shared selectedRow field, so a row must be
 * tapped before any of them runs.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.map.MapCustomersOSMAct;
import gmin.app.reservations.hr2g.free.map.MapItemLocationAct;
import gmin.app.reservations.hr2g.free.timeline.ActTimeLine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import dialog.PopupDialog;
import display.ScreenSizeHelper;

import app.backup.CustomerRepository;
import app.backup.ContactHelper;
import app.backup.CustomerPhotoDb;
import app.backup.DatabaseHelper;
import app.backup.AppConfig;
import app.backup.DeleteConfirmDialog;
import app.backup.FooterAnimator;
import app.backup.PermissionHelper;
import app.backup.PhoneCapabilities;
import app.backup.ServantIds;
import app.backup.ServiceActionDialog;
import app.backup.ThemeUtils;
import app.backup.WhatsAppDialogs;

import t6.CustomerLabel;

public class CustomersActivity extends Activity {


    /**
     * The field initializer already sets hostActivity to this instance; every helper below
     * receives it as its context.
     */
    public CustomersActivity() {
        hostActivity = this;
    }

    /**
     * Request code for MapItemLocationAct; onActivityResult does not check request codes, so every
     * returning child triggers the same refresh.
     */
    private final int locationRequestCode = 12934;

    /**
     * Created in onCreate and closed in onDestroy; every database helper call in this activity
     * shares this one instance.
     */
    private DatabaseHelper dbHelper = null;
    private AppConfig configStore = null;
    private Handler handler = null;
    LinearLayout customerRowsLayout = null;

    AutoCompleteTextView filterInput = null;
    /**
     * Raw pipe-separated records from the last rebuild, reloaded on every populateCustomerRows
     * call.
     */
    String[] customerRecords = null;
    Activity hostActivity = this;
    /**
     * Set from the "ppm" intent extra; when true, a row tap returns the customer id, and rows get
     * no long-tap handler and the import button gets no click handler.
     */
    private boolean pickMode = false;

    private FooterAnimator footerAnimator;

    /**
     * Static, read once per onCreate; the popup reads the useGsm flag from here, while other
     * checks read it through AppConfig.getConfigValue.
     */
    static ContentValues configValues = null;

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds with the current trimmed filter because each row's minimum width comes from the
        // screen width, which changes on rotation.
        populateCustomerRows(filterInput != null && filterInput.getEditableText().toString() != null ? filterInput.getEditableText().toString().trim() : "");
    }


    /**
     * Each record splits on '|' into fields: [0] numeric id, [1] and [2] joined with a space as
     * the name, [3] an optional suffix shown after " / ", [4] a key into the servant icon map.
     * Records with fewer than four fields, or whose id does not parse, add no row.
     */
    private void populateCustomerRows(String filter) {

        ViewGroup.MarginLayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.setMargins(0, 0, 0, 0);

        LinearLayout.LayoutParams colorBoxParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.grpColorBox_w),
                getResources().getDimensionPixelSize(R.dimen.grpColorBox_h));
        colorBoxParams.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding), //left
                0, //top
                getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV) * 1, //right
                0); //bnt
        colorBoxParams.gravity = Gravity.CENTER_VERTICAL;

        // Maps the numeric value in field 4 to the drawable resource painted in each row's colour
        // box.
        HashMap<Long, Integer> servantIconsList = ServantIds.getServantIconMap(hostActivity, dbHelper);

        final int textColor = ThemeUtils.getThemeAttrColor(hostActivity, R.attr.textWhiteColor);

        customerRecords = CustomerRepository.getCustomerRecords(
                getApplicationContext(), dbHelper);

        // Clears the old rows first so repeated calls do not stack duplicate rows.
        customerRowsLayout.removeAllViews();

        // Screen width minus a margin on both sides, e.g. 1080 - 2 * 16 = 1048 px; applied to a
        // row only when above 100.
        final int defaultMinimWidth = ScreenSizeHelper
                .getScreenWidth(hostActivity)
                - 2
                * getResources().getDimensionPixelSize(
                R.dimen.dialog_layout_margin);

        if (customerRecords != null) {
            // With an empty filter, ".*" accepts every record.
            String wildCardMatchingPattern = ".*";
            if (filter != "")
                wildCardMatchingPattern = ".*" + Pattern.quote(filter.toLowerCase()) + ".*";
            for (String rec : customerRecords) {
                String fields[] = rec.split("[|]");
                if (fields.length < 4)
                    continue;
                {
                    // A non-numeric id leaves -1, which the check below rejects, so the record
                    // adds no row.
                    long parsedId = -1;
                    try {
                        parsedId = Long.parseLong(fields[0]);
                    } catch (Exception ex) {
                    }
                    // Final copy so the click and long-click listeners can capture the id.
                    final long customerId = parsedId;
                    if (
                            (customerId >= 0
                                    && (fields[1].toLowerCase().matches(
                                    wildCardMatchingPattern)
                                    || fields[2].toLowerCase().matches(
                                    wildCardMatchingPattern) || fields[3]
                                    .toLowerCase().matches(
                                            wildCardMatchingPattern)))) {

                        View colorBox = new View(hostActivity);

                        colorBox.setClickable(false);
                        try {
                            // A missing field 4, a non-numeric value or a key absent from the map
                            // throws here (the null lookup fails when unboxed); the box then keeps
                            // no background and the row is still shown.
                            colorBox.setBackgroundResource(servantIconsList.get(Long.parseLong(fields[4].trim())));
                        } catch (Exception ex) {
                        }

                        final LinearLayout row = new LinearLayout(hostActivity);

                        row.setOrientation(LinearLayout.HORIZONTAL);
                        row.setBackgroundResource(ThemeUtils.getThemeAttrResourceId(hostActivity, R.attr.todoRowBackground));
                        row.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Outside pick mode, the tap finds the row's CustomerLabel child
                                // and stores it in selectedRow before opening the popup, because
                                // the popup reads selectedRow.customerId.
                                if (!pickMode) {
                                    for (int i = 0; i < row.getChildCount(); ++i) {
                                        if (row.getChildAt(i) instanceof CustomerLabel) {
                                            selectedRow = (CustomerLabel) (row.getChildAt(i));
                                            showCustomerItemMenuPopup(selectedRow);
                                            return;
                                        }
                                    }
                                    return;
                                }
                                // user selection mode - return the customer id to the caller
                                Intent intent = new Intent();
                                intent.putExtra("pid", customerId);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        });
                        row.setPadding(
                                hostActivity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                                hostActivity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                                hostActivity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                                hostActivity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)
                        );

                        row.addView(colorBox, colorBoxParams);

                        String customerDisplayName = fields[1] + " "
                                + fields[2];

                        // The suffix is appended only when field 3 is not blank, e.g. "A", "B",
                        // "C" gives "A B  /  C", while "A", "B", "" gives "A B".
                        if (fields.length > 3 && !fields[3].trim().isEmpty())
                            customerDisplayName += "  /  " + fields[3];

                        // The label carries the customer id, which the popup, the callbacks and
                        // handleActionClick read through selectedRow.
                        final CustomerLabel customerLabel = new CustomerLabel(getApplicationContext(), customerId);

                        ThemeUtils.setTextViewStyle(hostActivity,customerLabel,R.style.dataForm_labelStyle);

                        customerLabel.setTextColor(textColor);
                        customerLabel.setSingleLine(true);
                        customerLabel.setGravity(Gravity.CENTER_VERTICAL);
                        customerLabel.setText(customerDisplayName);
                        // Must follow setText, since highlightMatches colours the label's current
                        // text.
                        highlightMatches(customerLabel);
                        // Tags the label with the raw id text, e.g. "cu_7".
                        customerLabel.setContentDescription("cu_" + fields[0]);

                        customerLabel.setPadding(
                                hostActivity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding), //left
                                hostActivity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), //top
                                hostActivity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), //right
                                hostActivity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin) //bnt
                        );

                        if (defaultMinimWidth > 100)
                            row.setMinimumWidth(defaultMinimWidth);
                        row.addView(customerLabel);
                        // A long tap opens the same actions as ServiceActionDialog, with delete.
                        if (!pickMode)
                            row.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    selectedRow = customerLabel;
                                    ServiceActionDialog.showServiceDialog(hostActivity, dbHelper, customerLabel.getText().toString(), null,
                                            customerId, PhoneCapabilities.isSimInserted(hostActivity), serviceActionCallback, customerLabel);
                                    return true;
                                }
                            });
                        customerRowsLayout.addView(row, rowParams);

                    }
                }
            }
        }
        // Requests a redraw after the rows have been replaced.
        customerRowsLayout.invalidate();
    }

    /**
     * Colours every case-insensitive occurrence of the filter field's text in the label green. The
     * text is read from the field itself, not passed in, and searches shorter than two trimmed
     * characters leave the label plain.
     */
    private void highlightMatches(TextView textView) {
        Spannable spanText = new SpannableString(
                textView.getText());
        String searchString = ((AutoCompleteTextView)findViewById(R.id.cu_filter_input)).getText().toString();
        if (searchString == null || searchString.isEmpty()) return;
        int i = -1;
        final int textColor = ThemeUtils.getThemeAttrColor(hostActivity, R.attr.textGreenColor);
        if (searchString.trim().length() < 2)
            return;
        ArrayList<Integer> matches = new ArrayList<Integer>();
        matches.clear();
        int matchCount = 0;
        // Each hit restarts the search one character later, so overlapping hits are all coloured
        // ("aa" in "aaa" marks 0 and 1). For "Ann Lee  /  anna" and "an", hits at 0 and 12 are
        // found, the next search returns -1, and i is set to the length to end the loop.
        while (i + 1 < textView.getText().length()) {
            i = textView.getText().toString().toLowerCase()
                    .indexOf(searchString.toLowerCase(), i + 1);

            if (i >= 0) {
                matches.add(matchCount++, new Integer(i));
                spanText.setSpan(new ForegroundColorSpan(textColor), i, i
                        + searchString.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                i = textView.getText().length();
            }
        }

        // Replaces the plain text with the spannable copy holding the coloured spans.
        textView.setText(spanText);
    }


    /**
     * Label of the row last tapped or long-tapped; null until the first tap, and read by the
     * popup, both callbacks and handleActionClick.
     */
    private CustomerLabel selectedRow = null;

    /**
     * Clicks in the ServiceActionDialog popup for the customer in selectedRow: arg1 is the clicked
     * button's id. Location and delete are handled here, the other actions by handleActionClick.
     */
    private final Handler.Callback serviceActionCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Only opens the confirmation anchored on the filter field; the deletion itself runs
            // in deleteCallback once OK is tapped.
            if (msg.arg1 == R.id.delete_btn) {
                DeleteConfirmDialog.showDeleteDialog(filterInput, "?", "", deleteCallback, false);
                return true;
            }
            if (msg.arg1 == R.id.gpsloc_btn) {
                // Opens the map at the selected customer's stored coordinates.
                ContentValues location = ContactHelper.loadCoordinates(selectedRow.customerId, hostActivity, dbHelper);
                Intent intent = new Intent(getApplicationContext(), MapItemLocationAct.class);
                intent.putExtra("lat", location.getAsDouble("lat"));
                intent.putExtra("lng", location.getAsDouble("lng"));
                startActivityForResult(intent, locationRequestCode);
                return true;
            }
            // Wraps the clicked id in a throwaway View so handleActionClick's switch on getId
            // serves both this dialog and the popup buttons.
            View clicked = new View(hostActivity);
            clicked.setId(msg.arg1);
            return handleActionClick(clicked);
        }
    };

    /** Deletes the customer in selectedRow with its photos and appointment links once OK is tapped. */
    private final Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Any button other than OK returns false and deletes nothing.
            if (msg.arg1 != R.id.ok_btn)
                return false;
            // Photos and appointment links of the customer go first, then the customer's row in
            // the user table matched by id; the list is then rebuilt with the current filter so
            // the row disappears.
            CustomerPhotoDb.deleteByCustomerId(selectedRow.customerId, hostActivity, dbHelper);
            AppointmentDb.removePersonFromAppointments(selectedRow.customerId, hostActivity, dbHelper);
            dbHelper.getWritableDatabase().delete(getString(R.string.db_tbl_user), getString(R.string.tc_id) + " = ?",
                    new String[]{"" + selectedRow.customerId});
            populateCustomerRows(filterInput.getText().toString().trim());
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.applyUiTheme(hostActivity);

        Intent callingIntent = getIntent();

        // Android requires window features to be requested before setContentView, which is why
        // this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.customers_list);

        // Pick mode hides the import button; it is also left without a click handler further down.
        if (getIntent() != null && getIntent().hasExtra("ppm")) {
            pickMode = getIntent().getBooleanExtra("ppm", false);
            findViewById(R.id.import_btn).setVisibility(View.GONE);
        }

        dbHelper = new DatabaseHelper(getApplicationContext());
        configStore = new AppConfig(getApplicationContext());
        // Snapshot of the app settings used later by showCustomerItemMenuPopup.
        configValues = AppConfig.readConfig(getApplicationContext());

        this.setTitle(getApplicationContext().getResources().getString(R.string.app_name));

        handler = new Handler();
        customerRowsLayout = findViewById(R.id.customerRows_layout);

        filterInput = findViewById(R.id.cu_filter_input);
        filterInput.setHint(getApplicationContext().getResources().getString(R.string.text_name_tel_prompt));


        // Rebuilds the list on every change of the filter text, using the text as typed, without
        // trimming.
        filterInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                populateCustomerRows("" + s);
            }
        });


        ((ImageButton) findViewById(R.id.map_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the customers map; its return reaches onActivityResult, which refreshes
                // and rebuilds the list.
                Intent intent = new Intent(CustomersActivity.this, MapCustomersOSMAct.class);
                startActivityForResult(intent, getResources().getInteger(R.integer.MAINMAP_VIEW_ACT_ID));
            }
        });


        ((ImageButton) findViewById(R.id.add_new_btn)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getApplicationContext(),
                        CreateUserActivity.class);
                // An id of -1 asks CreateUserActivity for a new record, where the edit action
                // passes the selected customer's id instead.
                long customerId = -1;
                intent.putExtra("user_db_id", customerId);

                startActivityForResult(intent, getApplicationContext()
                        .getResources().getInteger(
                                R.integer.ADD_USER_ACTIVITY_ID));
            }
        });

        // Import from phone contacts is wired only outside pick mode.
        if (!pickMode)
            findViewById(R.id.import_btn).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(getApplicationContext(),
                            PhoneContactsListAct.class);
                    startActivity(intent);
                }
            });


        footerAnimator = new FooterAnimator();

        footerAnimator.setupFooterMenu(hostActivity);
    }

    /**
     * Dispatches an action on selectedRow by the view's id. Launches screens or messages and
     * returns true for every id, known or not; selectedRow must already be set.
     */
    public boolean handleActionClick(View view2) {
        Intent intentSend;
        switch (view2.getId()) {
            case R.id.edit_btn:
                intentSend = new Intent(
                        getApplicationContext(),
                        CreateUserActivity.class);
                intentSend.putExtra("user_db_id", selectedRow.customerId);
                startActivityForResult(
                        intentSend,
                        getApplicationContext().getResources().getInteger(
                                R.integer.ADD_USER_ACTIVITY_ID));
                return true;
            case R.id.whatsapp_ll:
            case R.id.whatsapp_btn:
                // Returns quietly when no stored values exist for the customer.
                ContentValues fl = ContactHelper.loadValues(selectedRow.customerId, hostActivity, dbHelper);
                if (fl == null) {
                    return true;
                }
                String userTel = fl.getAsString(
                        getApplicationContext().getResources().getString(R.string.tc_user_tel_no)).trim();
                String customerName = "" + fl.getAsString(getString(R.string.tc_user_surname));
                // The first name is appended only when the surname text is not empty.
                if (!customerName.isEmpty())
                    customerName = customerName + " " + fl.getAsString(getString(R.string.tc_user_name));
                WhatsAppDialogs.showWhatsAppDialog(hostActivity, userTel, customerName);
                return true;

            case R.id.timeline_btn:
                Intent intent2 = new Intent(hostActivity, ActTimeLine.class);
                // The timeline gets the customer id as a Long under "pi".
                intent2.putExtra("pi", new Long(selectedRow.customerId));
                startActivityForResult(intent2, 0x4c24);
                return true;
            case R.id.call_btn:
            case R.id.sms_btn:
            case R.id.email_btn:
                ContentValues fl2 = ContactHelper.loadValues(selectedRow.customerId, hostActivity, dbHelper);
                if (fl2 == null) {
                    return true;
                }
                String userTel2 = fl2.getAsString(
                        getApplicationContext().getResources().getString(R.string.tc_user_tel_no)).trim();
                // Fills the configured message template: the first-name, name and signature
                // placeholders are replaced with display-name variants 0 and 1 and the configured
                // signature.
                String msgTempl = AppConfig.getConfigValue(hostActivity, getString(R.string.appCfg_msgSimpleTemplate))
                        .replace(getString(R.string.smsPattern_fname), ContactHelper.getDisplayName(hostActivity, dbHelper, selectedRow.customerId, 0))
                        .replace(getString(R.string.smsPattern_name), ContactHelper.getDisplayName(hostActivity, dbHelper, selectedRow.customerId, 1))
                        .replace(getString(R.string.smsPattern_signature), AppConfig.getConfigValue(hostActivity, getString(R.string.app_cfg_param_sms_sign)));
                if (view2.getId() == R.id.email_btn) {
                    String emailAddress = fl2.getAsString(hostActivity.getString(R.string.tc_user_email)).trim();
                    // Addresses shorter than four characters count as absent, e.g. "" or "a@b"
                    // ends the action with nothing sent.
                    if (emailAddress.length() < 4) {
                        return true;
                    }
                    Intent email = new Intent(Intent.ACTION_SEND);
                    email.putExtra(android.content.Intent.EXTRA_EMAIL,
                            new String[]{emailAddress});
                    email.putExtra(android.content.Intent.EXTRA_SUBJECT, " ... ?");
                    email.putExtra(android.content.Intent.EXTRA_TEXT, msgTempl);
                    // The "message/rfc822" type limits the chooser to mail apps, and the body is
                    // the filled template.
                    email.setType("message/rfc822");
                    startActivity(
                            Intent.createChooser(
                                    email,
                                    getResources().getString(
                                            R.string.text_email)));
                } else if (view2.getId() == R.id.sms_btn) {
                    // Phone numbers shorter than four characters count as absent, for SMS and
                    // calls alike.
                    if (userTel2.length() < 4) {
                        return true;
                    }
                    PhoneCapabilities.sendSms(this, userTel2, msgTempl, false);

                } else if (userTel2.length() < 4) {
                    return true;
                } else {
                    PhoneCapabilities.makeCall(this, userTel2);
                }
                return true;
            case R.id.search_btn:
                // Opens the reservation search for this customer under "cid".
                intentSend = new Intent(getApplicationContext(), SearchReservationActivity.class);
                intentSend.putExtra("cid", selectedRow.customerId);
                startActivity(intentSend);
                return true;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        try {
            // Hides the progress overlay shown when the map was opened; if the layout has no such
            // view, the failed lookup's exception is swallowed.
            findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
        } catch (Exception ex) {
        }

        ContactHelper.refresh(hostActivity, dbHelper);
        // Refreshes contact data and rebuilds the full list without a filter, whichever child
        // returned.
        populateCustomerRows("");
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // When the permission helper reports 0 and a row was selected, its popup is shown again so
        // the action the user asked for runs now that the permission result is in.
        if (PermissionHelper.onRequestPermissionsResult(this, new Handler(), requestCode,
                permissions, grantResults) == 0
                && selectedRow != null)
            showCustomerItemMenuPopup(selectedRow);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ContactHelper.refresh(hostActivity, dbHelper);
        // Android calls onStart before onResume, so onStart's unfiltered rebuild is replaced here
        // by one using the current trimmed filter.
        populateCustomerRows(filterInput != null && filterInput.getEditableText().toString() != null ? filterInput.getEditableText().toString().trim() : "");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the shared helper; no database call may run after this.
        dbHelper.close();
    }


    /**
     * Opens the action popup for a row; v must be a TextView, whose text becomes the title, but
     * the customer comes from selectedRow, so the caller must set it first. Each action row is
     * shown or hidden by settings, device abilities and the customer's contact flags.
     */
    public void showCustomerItemMenuPopup(View v) {

        final TextView label = (TextView) v;
        final PopupDialog popUpInstance = new PopupDialog();

        popUpInstance.inflate(hostActivity,
                R.layout.cu_list_item_dialog);


        // find the root dialog view
        final View rootView = popUpInstance.getContentView();


        final PopupWindow pw = popUpInstance.getPopupWindow();

        popUpInstance.setTitle(label.getText().toString());


        rootView.findViewById(R.id.edit_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pw.dismiss();
                handleActionClick(v);

            }
        });

        rootView.findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pw.dismiss();
                handleActionClick(v);

            }
        });

        rootView.findViewById(R.id.search_btn_ll).setVisibility(View.VISIBLE);

        rootView.findViewById(R.id.timeline_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pw.dismiss();
                handleActionClick(v);

            }
        });


        // Call is hidden unless the useGsm setting is "Y" and the device can call; SMS likewise
        // needs "Y" and SMS support.
        if (!"Y".equals(AppConfig.getConfigValue(hostActivity, getString(R.string.app_cfg_param_useGsm)).trim())
                || !PhoneCapabilities.canCall(hostActivity))
            rootView.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
        if (!("Y".equals(AppConfig.getConfigValue(hostActivity, getString(R.string.app_cfg_param_useGsm)).trim())
                && PhoneCapabilities.canSms(hostActivity)))
            rootView.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);

        // bit 1: e-mail actions available, bit 0: phone actions available
        int flags = ContactHelper.getContactFlags(selectedRow.customerId, hostActivity, dbHelper);
        // E.g. flags 2 shows e-mail only, 1 shows phone actions only, 3 shows both.
        if ((flags & 2) != 0) {
            ((Button) rootView.findViewById(R.id.email_btn)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    pw.dismiss();
                    handleActionClick(v);

                }
            });
        } else
            rootView.findViewById(R.id.email_btn_ll).setVisibility(View.GONE);


        // Phone actions also need the phone bit; otherwise both rows are hidden, and rows hidden
        // above stay hidden even when listeners are attached here.
        if ((configValues.getAsString(getResources().getString(R.string.app_cfg_param_useGsm)).trim()).equals("Y") && (flags & 1) != 0) {

            ((Button) rootView.findViewById(R.id.sms_btn)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    pw.dismiss();
                    handleActionClick(v);

                }
            });
            ((Button) rootView.findViewById(R.id.call_btn)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    pw.dismiss();
                    handleActionClick(v);

                }
            });
        } else {
            rootView.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
            rootView.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
        }

        // check for WhatsApp

        if (WhatsAppDialogs.isWhatsAppInstalled(hostActivity) && ((flags & 1) != 0)) {
            // WhatsApp is offered only when the app is installed and the customer has the phone
            // bit.
            rootView.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.whatsapp_btn).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    pw.dismiss();
                    handleActionClick(v);

                }
            });
        } else {
            rootView.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
        }

        Button gpsButton = rootView.findViewById(R.id.gpsloc_btn);
        // A lat/lng pair of exactly -1/-1 means no stored location and hides the row; a pair with
        // only one value at -1 still shows it.
        final ContentValues location = ContactHelper.loadCoordinates(selectedRow.customerId, hostActivity, dbHelper);


        if (!(location.getAsDouble("lat").doubleValue() == -1 && location.getAsDouble("lng").doubleValue() == -1)) {
            gpsButton.setVisibility(View.VISIBLE);
            gpsButton.setTextColor(ThemeUtils.getThemeAttrColor(hostActivity, R.attr.textWhiteColor));
            gpsButton.setEnabled(true);
            gpsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    pw.dismiss();
                    if (!(location.getAsDouble("lat") == -1 && location.getAsDouble("lng") == -1)) {
                        ((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).setVisibility(View.VISIBLE);
                        Intent intent = new Intent(getApplicationContext(), MapItemLocationAct.class);
                        intent.putExtra("lat", location.getAsDouble("lat"));
                        intent.putExtra("lng", location.getAsDouble("lng"));
                        startActivityForResult(intent, locationRequestCode);
                    }
                }
            });
            rootView.findViewById(R.id.gpsloc_btn_ll).setVisibility(View.VISIBLE);
        } else
            rootView.findViewById(R.id.gpsloc_btn_ll).setVisibility(View.GONE);


        // show the popup window
        popUpInstance.show(hostActivity, v,
                ThemeUtils.getUiTheme(hostActivity));

    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Hides any progress overlay left from a map launch before the list is reloaded.
            findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
        } catch (Exception ex) {
        }
        ContactHelper.refresh(hostActivity, dbHelper);
        // Unfiltered rebuild on every start; onResume follows and applies the filter text.
        populateCustomerRows("");
    }

    @Override
    protected void onStop() {
        super.onStop();

    }



}
