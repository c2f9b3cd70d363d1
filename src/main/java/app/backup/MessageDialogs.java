/*
 * Builds and shows an anchored popup listing the people of one appointment, and turns a choice
 * into an SMS, an e-mail, a call, a WhatsApp dialog or the timeline screen. showRecipientsDialog
 * loads the appointment, stores its start as a formatted string in a static field, then adds one
 * row per person to the items_list_ll container, with thin Button views as separators. With
 * callerType 2 and several people, each row carries a RecipientCheckBox. The OK button later walks
 * that container to count, name and collect the ticked people; otherwise a click on a row acts at
 * once. buildMessage fills the configured message template, so storeAppointmentDate must run first
 * for the date placeholder to match.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.map.GeoUtils;
import gmin.app.reservations.hr2g.free.timeline.ActTimeLine;

import java.util.ArrayList;
import java.util.Calendar;

import dialog.PopupDialog;
import widget.RecipientCheckBox;

/**
 * Holds only static methods and one static field, so every dialog shares the stored appointment
 * date.
 */
public class MessageDialogs {

    //
    //--------------------------------------------------------------------------
    //

    /** Same as {@link #showRecipientsDialog}, under the name the main screen calls. */
    public static void showMessageDialog(Activity activity, DatabaseHelper db, AppConfig dbi, int callerType, int type,
                          long appointmentId, Handler.Callback updateAncestor, int calledFromViewId, View anchorView) {
        showRecipientsDialog(activity, db, dbi, callerType, type, appointmentId, updateAncestor, calledFromViewId, anchorView);
    }

    /**
     * Def. of the SMS, eMail...send dialog
     *
     * @param activity
     * @param type
     * @param calledFromViewId id of the control form which is called this method
     * @param anchorView Anchor-View
     */
    public static void showRecipientsDialog(final Activity activity, final DatabaseHelper db,
                          final AppConfig dbi, final int callerType, final int type,
                          final long appointmentId, Handler.Callback updateAncestor,
                          int calledFromViewId, View anchorView) {
        // prepare the dialog
        PopupDialog d = new PopupDialog();
        // The layout must contain items_list_ll, radio_grp, ok_btn, btns_sc and dlg_hdr_ico_iv,
        // since later steps look these ids up in this view.
        d.init(activity, R.layout.sel_persons4msg_dlg);
        final View dialogView = d.getView();
        final PopupWindow window = d.getWindow();

        // Captured here for the OK listener and the default state set near the end; the checkbox
        // listeners look the button up again inside the dialog view.
        ImageButton okBtn = dialogView.findViewById(R.id.ok_btn);
        // Stays 0 until the separator block assigns it; every separator in the list is then
        // painted with this one value.
        int dividerColor = 0;
        // All six parameter sets are filled in the block below and reused for every row, so a
        // change there affects each row alike.
        LinearLayout.LayoutParams objSuperLLP = null;
        final LinearLayout.LayoutParams objLLP;
        LinearLayout.LayoutParams objImgLLP;
        LinearLayout.LayoutParams lParamFirstSeparatorRow;
        LinearLayout.LayoutParams lParamSeparatorRow;
        LinearLayout.LayoutParams objLPChkBox;

        // empty the checkbox_LinearLayout, will be reassigned
        ((LinearLayout)dialogView.findViewById(R.id.items_list_ll)).removeAllViews();

        // load all appointment data
        final ContentValues cvAppointment = AppointmentDb.getAppointment(
                appointmentId, activity, db);
        // Without an appointment record nothing is shown and the caller gets no signal.
        if (cvAppointment == null)
            return;
        // save the very Last-Appointment-Date
        // that will be used to faster access only for generating the SMS message string
        Calendar calendar = Calendar.getInstance();
        // get start: year, month, day, hour, minute
        storeAppointmentDate(activity,
                cvAppointment, calendar);

        // set header title
        if ((callerType == 1) ||
                (type == 5)
            )  {
            // Call and register dialogs have no OK step: the OK button is hidden and the button
            // strip gets its own background, so each row acts on click; type 5 picks the register
            // title, any other type here the call title.
            d.setTitle(activity.getString(type != 5 ?
                    R.string.text_call : R.string.text_Register));
            ((ImageButton)dialogView.findViewById(R.id.ok_btn)).setVisibility(View.GONE);
            dialogView.findViewById(R.id.btns_sc).setBackgroundResource(R.drawable.r_dlg_bg_rbo);
        } else if (type == 3) {
            // type 3 is the e-mail mode; the OK and row listeners send an ACTION_SEND mail Intent
            // for it.
            d.setTitle(activity.getString(R.string.text_email));
            ((ImageView)dialogView.findViewById(R.id.dlg_hdr_ico_iv)).setImageResource(R.drawable.ic_email_cn);
            dialogView.findViewById(R.id.dlg_hdr_ico_iv).setVisibility(View.VISIBLE);
        } else if (type == 4) {
            // type 4 is the SMS mode, shown with the themed SMS icon; other types keep the
            // layout's default header.
            d.setTitle(activity.getString(R.string.text_sms));
            ((ImageView)dialogView.findViewById(R.id.dlg_hdr_ico_iv)).setImageResource(ThemeUtils.getThemeAttrResourceId(activity, R.attr.ic_sms_cn));
            dialogView.findViewById(R.id.dlg_hdr_ico_iv).setVisibility(View.VISIBLE);
        }

        // get local references on all members of contacts-persons list
        final ArrayList<Long> al_userIDs = AppointmentDb.parsePersonIds(
                cvAppointment.getAsString(activity.getString(R.string.tc_rsv_persons_list)));

        // the each user int the appointment is displayed in a separate row in the form: [label_name]
        final ContentValues cvUser = new ContentValues();
        // Builds the layout parameter sets shared by every row; e.g. with a default text size of
        // 20 px the icon box is 26 px square.
        if (true) {
            // define the dynamical layout params and use defaults of it
            objLLP = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            objLLP.gravity = Gravity.CENTER_VERTICAL;
            objLLP.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin);
            objLLP.bottomMargin = activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin);

            // all Phone-ICOs
            objImgLLP = new LinearLayout.LayoutParams(
                    (int)(activity.getResources().getDimensionPixelSize(R.dimen.app_default_textSize) * 1.3),
                    (int)(activity.getResources().getDimensionPixelSize(R.dimen.app_default_textSize) * 1.3));
            // Left margin uses the layout padding and right margin the button padding, so the icon
            // stands apart from the label that follows.
            objImgLLP.setMargins(
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding),
                    0, activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0);
            objImgLLP.gravity = Gravity.CENTER_VERTICAL;

            // use defaults
            objSuperLLP = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            objSuperLLP.setMargins(0, activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
            objSuperLLP.gravity = Gravity.CENTER_VERTICAL;

            // The checkbox keeps its natural size; only horizontal margins are set.
            objLPChkBox = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            objLPChkBox.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    0, activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0);
            objLPChkBox.gravity = Gravity.CENTER_VERTICAL;

            // first separator row params
            lParamFirstSeparatorRow = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1));
            // Only the first separator gets a top margin, while the later ones use
            // lParamSeparatorRow with none, so extra space appears only at the top of the list.
            lParamFirstSeparatorRow.setMargins(
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingV),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    0);

            // separator row params
            lParamSeparatorRow = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1));
            lParamSeparatorRow.setMargins(
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    0,
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    0);
        }

        // resolve the themed checkbox drawable
        final int checkboxDrawable = ThemeUtils.getThemeAttrResourceId(activity, R.attr.cb_custom);
        // define the total checkbox selection field, with line before ("All"), select-all checkbox
        // and line after
        if (true) {
            // remove possibly previous created CheckBoxed
            ((RadioGroup)dialogView.findViewById(R.id.radio_grp)).removeAllViews();
            ((LinearLayout)dialogView.findViewById(R.id.items_list_ll)).removeAllViews();

            // insert line separator before the "all" item
            Button separatorLine = new Button(activity);
            // store the color if require
            dividerColor = activity.getColor(R.color.menu_btns_separatorline_color);
            // In multi-select mode with more than one person, all separators take a fixed color
            // value in place of the themed one.
            if ((callerType == 2) && (al_userIDs.size() > 1)) {
                dividerColor = 0x112233;
            }
            separatorLine.setBackgroundColor(dividerColor);
            ((LinearLayout)dialogView.findViewById(R.id.items_list_ll)).addView(
                    separatorLine, lParamFirstSeparatorRow);

            // append individual select-all-checkbox Only for (callerType == 2)
            if ((callerType == 2) && (al_userIDs.size() > 1)) {
                // use a special checkbox class to save the related User-ID
                final RecipientCheckBox checkLabelBtn = new RecipientCheckBox(activity, -1/*usrID*/);
                // set CheckBox custom icon
                checkLabelBtn.setButtonDrawable(checkboxDrawable);
                // Left unchecked before the listener is attached, so building the row ticks
                // nobody.
                checkLabelBtn.setChecked(false);
                checkLabelBtn.setSingleLine();
                checkLabelBtn.setText("");
                // Bottom padding is three times the top, e.g. 4 px above and 12 px below, which
                // sets the All row off from the people beneath it.
                checkLabelBtn.setPadding(0,
                        activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                        0, activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)*3);

                // attach-one listener to manipulate all followings (implicit forEach) checkbox values
                checkLabelBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // for all entries
                        for (int j=0; j<((LinearLayout)dialogView.findViewById(
                                R.id.items_list_ll)).getChildCount(); j++) {
                            // Only row LinearLayouts are searched; separator Buttons fail the
                            // instanceof test and are skipped.
                            if (((LinearLayout)dialogView.findViewById(R.id.items_list_ll))
                                    .getChildAt(j) instanceof LinearLayout) {
                                final LinearLayout objParent = (LinearLayout)((LinearLayout)dialogView.findViewById(R.id.items_list_ll)).getChildAt(j);
                                // Disabled boxes, for people lacking the address this mode needs,
                                // are left as they are, so ticking All selects only reachable
                                // people. Each box that changes fires its own listener, which
                                // refreshes the OK button.
                                for (int k=0; k<objParent.getChildCount(); k++) {
                                    // find the enabled child checkboxes
                                    if ((objParent.getChildAt(k) instanceof RecipientCheckBox) &&
                                            ((RecipientCheckBox)objParent.getChildAt(k)).isEnabled()) {
                                        ((RecipientCheckBox)objParent.getChildAt(k)).setChecked(isChecked);
                                    }
                                }

                            }
                        }
                    }
                });

                // create body row that are hold the checkbox, label sub-views
                LinearLayout tmpTR = new LinearLayout(activity);
                tmpTR.setBackgroundResource(R.drawable.td_row_selector);
                tmpTR.setLayoutParams(objLLP);
                tmpTR.setOrientation(LinearLayout.HORIZONTAL);
                tmpTR.setClickable(true);

                // create Label-TextView for the special "All" checkbox
                final TextView labelTV = new TextView(activity);
                // The All row's label is styled but given no text, so only its checkbox is
                // visible.
                ThemeUtils.setTextViewStyle(activity, labelTV, R.style.dataForm_labelStyle);

                // append into the layout the two earlier created views
                tmpTR.addView(checkLabelBtn, objLPChkBox);
                tmpTR.addView(labelTV, objSuperLLP);

                // and finally append the created checkbox row into the main LinearLayoutTable
                ((LinearLayout)dialogView.findViewById(R.id.items_list_ll)).addView(
                        tmpTR, objLLP);

                // insert line separator after the "all" item
                Button separatorLine2 = new Button(activity);
                separatorLine2.setBackgroundColor(dividerColor);
                ((LinearLayout)dialogView.findViewById(R.id.items_list_ll)).addView(
                        separatorLine2, lParamSeparatorRow);
            }
        }

        // display each person in one row
        for (final Long usrID: al_userIDs) {

            // create body row of one table (for the middle section)
            LinearLayout tmpTR = new LinearLayout(activity);
            // One row is built per id in the appointment's person list, in list order.
            tmpTR.setBackgroundResource(R.drawable.td_row_selector);
            tmpTR.setOrientation(LinearLayout.HORIZONTAL);
            tmpTR.setClickable(true);

            // load all user data
            final ContentValues cvRecipient = ContactHelper.loadValues(
                    usrID, activity, db);
            // An id whose record does not load is skipped entirely, including its separator.
            if (cvRecipient == null)
                continue;
            // Read once for the click listeners below; whether it is empty is recorded in the
            // capability bits.
            final String selectedPhone = cvRecipient.getAsString(activity.getString(R.string.tc_user_tel_no));
            // A missing surname becomes an empty string so the check below can call isEmpty on it.
            final String surname = cvRecipient.getAsString(
                    activity.getString(R.string.tc_user_surname)) == null ? "" : cvRecipient.getAsString(activity.getString(R.string.tc_user_surname));
            String selectedName = "";
            // The full name is built when a surname exists. Without a surname the label shows the
            // first name alone, if one is present.
            if (!surname.isEmpty()) {
                // e.g. surname "Smith" and name "Anna" give the label "Smith Anna".
                selectedName = surname +
                        " " + cvRecipient.getAsString(activity.getString(R.string.tc_user_name));
            } else if (cvRecipient.getAsString(activity.getString(R.string.tc_user_name)) != null) {
                selectedName = cvRecipient.getAsString(activity.getString(R.string.tc_user_name));
            }
            // Final copy so the WhatsApp listener can read it.
            final String recipientName = selectedName;
            // collect the contact capabilities
            int iSelectedUsrCapabilities = 0;
            // Bit 0 marks a phone number and bit 1 an e-mail address; e.g. a phone with an empty
            // e-mail gives 1, both give 3. The mode checks below test these bits.
            if (!cvRecipient.getAsString(activity.getString(R.string.tc_user_tel_no)).isEmpty())
                iSelectedUsrCapabilities |= 1; // has phone
            if (!cvRecipient.getAsString(activity.getString(R.string.tc_user_email)).isEmpty())
                iSelectedUsrCapabilities |= 1<<1; // has email

            // create Label-TextView with a user name
            final TextView labelTV = new TextView(activity);
            ThemeUtils.setTextViewStyle(activity, labelTV, R.style.dataForm_labelStyle);
            labelTV.setSingleLine();
            labelTV.setTextColor(ThemeUtils.getThemeAttrColor(activity, R.attr.textWhiteColor));
            // The two leading spaces keep the name off the icon or checkbox beside it.
            labelTV.setText("  " + selectedName);
            labelTV.setPadding(0, activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
            // e.g. with a minimum-width dimension of 200 px, the label is at least 146 px wide in
            // message mode and 140 px otherwise.
            float widthFactor = 0.7f;
            if (callerType == 2) {
                // 2-slot dialog
                widthFactor = 0.73f;
            }
            labelTV.setMinWidth((int)(activity.getResources().getDimensionPixelSize(R.dimen.dialog_2fotterBtn_minWidth) * widthFactor));
            labelTV.setGravity(Gravity.CENTER);

            // create body row that are holds the checkbox, label sub-views
            if ((callerType == 2) && (al_userIDs.size() > 1)) {

                // use a special checkbox class to save the related User-ID
                final RecipientCheckBox checkLabelBtn = new RecipientCheckBox(activity, usrID.longValue());
                // set CheckBox custom icon
                checkLabelBtn.setButtonDrawable(checkboxDrawable);
                // Starts unchecked, matching the disabled OK button set at the end.
                checkLabelBtn.setChecked(false);
                checkLabelBtn.setSingleLine();
                checkLabelBtn.setText("");
                checkLabelBtn.setPadding(0,
                        activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                        0,
                        activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));

                // In checkbox mode the row itself does not react to clicks; only the checkbox
                // toggles.
                tmpTR.setClickable(false);
                // disable this item if the checkbox was created but missing requested data
                if (((type == 3) && ((iSelectedUsrCapabilities & 2) == 0)) ||
                        ((type == 4) && ((iSelectedUsrCapabilities & 1) == 0)))
                {
                    // A person without an e-mail address in mode 3, or without a phone number in
                    // mode 4, is dimmed and cannot be ticked, neither by a tap nor by the All box.
                    checkLabelBtn.setAlpha(0.6f);
                    labelTV.setAlpha(0.6f);
                    checkLabelBtn.setEnabled(false);
                } else {
                    // Only enabled boxes get a listener; disabled boxes are not changed by taps or
                    // by the All box, so they need none.
                    checkLabelBtn.setAlpha(1);
                    labelTV.setAlpha(1);
                    checkLabelBtn.setEnabled(true);

                    // attach a listener to reflect the change of any checkbox
                    checkLabelBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // for all entries
                            boolean anyChecked = false;
                            for (int j=0; j<((LinearLayout)dialogView.findViewById(R.id.items_list_ll)).getChildCount();
                                 j++) {
                                // Once one checked box is found, the !anyChecked guard skips the
                                // remaining rows.
                                if ((!anyChecked) &&
                                        (((LinearLayout)dialogView.findViewById(R.id.items_list_ll)).getChildAt(j)
                                                instanceof LinearLayout)) {
                                    final LinearLayout objParent = (LinearLayout)((LinearLayout)dialogView
                                            .findViewById(R.id.items_list_ll)).getChildAt(j);
                                    for (int k=0; k<objParent.getChildCount(); k++) {
                                        // find at least one checked child checkbox
                                        if ((objParent.getChildAt(k) instanceof RecipientCheckBox) &&
                                                ((RecipientCheckBox)objParent.getChildAt(k)).isChecked()) {
                                            anyChecked = true;
                                            break;
                                        }
                                    }

                                }
                            }

                            // enable the OK button only if any item is checked
                            final ImageButton okBtn =
                                    dialogView.findViewById(R.id.ok_btn);

                            // The OK state follows the whole list, not just this box: unticking
                            // one of two checked people keeps it enabled.
                            if (anyChecked) {
                                okBtn.setEnabled(true);
                                okBtn.setImageResource(ThemeUtils.getThemeAttrResourceId(
                                        activity, R.attr.formLabelOkIco));
                            } else {
                                okBtn.setEnabled(false);
                                okBtn.setImageResource(R.drawable.ic_ok_off);
                            }
                        }
                    });
                }
                // append into the layout the two earlier created views
                tmpTR.addView(checkLabelBtn, objLPChkBox);
                tmpTR.addView(labelTV, objSuperLLP);

                // and finally append the created checkbox row into the main LinearLayoutTable
                ((LinearLayout)dialogView.findViewById(R.id.items_list_ll)).addView(
                        tmpTR, objLLP);



            // on Single-entry callerType==2 'MESSAGE' dialog enable click into whole row to
            // start the message sending or show phone capabilities
            } else if ((callerType == 2) && (al_userIDs.size() == 1)) {
                // With a single person no checkboxes are needed: the row shows a mode icon and
                // acts on click.
                final ImageView img = new ImageView(activity);
                // Only modes 3 and 4 set an icon; any other type leaves the image empty.
                if (type == 3) {
                    img.setImageResource(ThemeUtils.getThemeAttrResourceId(activity, R.attr.ic_email_cn));
                } else if (type == 4) {
                    img.setImageResource(ThemeUtils.getThemeAttrResourceId(activity, R.attr.ic_sms_cn));
                }
                // append into the layout the two earlier created views
                tmpTR.addView(img, objImgLLP);
                tmpTR.addView(labelTV, objSuperLLP);

                // on click send message or show GSM capabilities
                tmpTR.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The message is built at click time from the appointment's person list,
                        // which here holds only this person, so buildMessage fills the names from
                        // this record.
                        if (type == 4) {
                            // Sent to the phone number read when the row was built.
                            PhoneCapabilities.sendSms(
                                    activity, selectedPhone,
                                    buildMessage(dialogView,
                                            activity, al_userIDs, cvAppointment, db), false);
                        } else if (type == 3) {
                            final String msg = buildMessage(
                                    dialogView,
                                    activity, al_userIDs, cvAppointment, db);
                            // An empty or null message returns before the dismiss below, so the
                            // popup stays open.
                            if ((msg == null) || msg.isEmpty())
                                return;
                            // compose eMail to the receiver
                            String aEmailAddress = cvRecipient.getAsString(activity.getString(R.string.tc_user_email));
                            // Wrapped in a chooser so the user picks the app that sends the mail;
                            // the subject is the fixed text " ... ?".
                            Intent i_email = new Intent(Intent.ACTION_SEND);
                            i_email.putExtra(Intent.EXTRA_EMAIL  , new String[]{aEmailAddress});
                            i_email.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
                            i_email.putExtra(Intent.EXTRA_TEXT   , msg);
                            i_email.setType("message/rfc822");
                            activity.startActivity(Intent.createChooser(i_email, activity.getString(R.string.text_email)));
                        }
                        // Reached after either mode, and for any other type too, so the popup
                        // always closes once the click is handled.
                        window.dismiss();
                    }
                });
                // and finally append the created row into the main LinearLayoutTable
                ((LinearLayout)dialogView.findViewById(R.id.items_list_ll)).addView(
                        tmpTR, objLLP);


            // others modes except (callerType == 2) have only Phone call or 'register' for appointment options
            } else if (callerType == 1) {

                // In call mode each row shows an action icon chosen by the view that opened the
                // dialog.
                final ImageView img = new ImageView(activity);

                // A row is active when the type is 5 or the person has a phone; e.g. type 5
                // without a phone stays active, type 4 without a phone is dimmed. The listeners
                // below are attached separately from this state.
                if (!(((type != 5) && ((iSelectedUsrCapabilities & 1) == 0)))) {
                    img.setAlpha(1);
                    labelTV.setAlpha(1);
                    tmpTR.setEnabled(true);
                } else {
                    img.setAlpha(0.6f);
                    labelTV.setAlpha(0.6f);
                    tmpTR.setEnabled(false);
                }
                // on click send message or show GSM capabilities
                if ((calledFromViewId == R.id.whatsapp_btn) ||
                        (calledFromViewId == R.id.whatsapp_ll)) {
                    // WhatsApp mode attaches a listener only when the person has a phone, so other
                    // rows do nothing on click.
                    img.setImageResource(R.drawable.ic_whatsapp);
                    if ((iSelectedUsrCapabilities & 1) != 0) {
                        tmpTR.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                window.dismiss();
                                WhatsAppDialogs.showWhatsAppDialog(activity, selectedPhone, recipientName);
                            }
                        });
                    }
                } else if ((calledFromViewId == R.id.hour_item_menu_call) ||
                        (calledFromViewId == R.id.hour_item_menu_call_ll) ||
                        (calledFromViewId == R.id.cache_item_menu_call) ||
                        (calledFromViewId == R.id.cache_item_menu_call_ll)) {
                    // Call mode follows the same phone rule as WhatsApp.
                    img.setImageResource(ThemeUtils.getThemeAttrResourceId(activity, R.attr.ic_call_cn));
                    if ((iSelectedUsrCapabilities & 1) != 0) {
                        tmpTR.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                window.dismiss();
                                PhoneCapabilities.call(activity, selectedPhone);
                            }
                        });
                    }
                } else if ((calledFromViewId == R.id.timeline_btn) ||
                        (calledFromViewId == R.id.timeline_btn_ll)) {
                    // The timeline needs no phone, so its listener is always attached in this
                    // branch.
                    img.setImageResource(ThemeUtils.getThemeAttrResourceId(activity, R.attr.ic_historylog_small));
                    tmpTR.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            window.dismiss();
                            Intent intent = new Intent(activity, ActTimeLine.class);
                            // The person id goes in the "pi" extra as a Long, and any result
                            // returns to the activity under request code 19492.
                            intent.putExtra("pi", new Long(usrID));
                            activity.startActivityForResult(intent, 19492);
                        }
                    });
                }
                // append into the layout the two earlier created views
                tmpTR.addView(img, objImgLLP);
                tmpTR.addView(labelTV, objSuperLLP);
                // and finally append the created row into the main LinearLayoutTable
                ((LinearLayout)dialogView.findViewById(R.id.items_list_ll)).addView(
                        tmpTR, objLLP);
            }

            // insert line separator after each row
            if (true) {
                // Added after every loaded person whatever branch ran, so a callerType other than
                // 1 or 2 leaves separators with no rows.
                Button separatorLine3 = new Button(activity);
                separatorLine3.setBackgroundColor(dividerColor);
                ((LinearLayout)dialogView.findViewById(R.id.items_list_ll)).addView(
                        separatorLine3, lParamSeparatorRow);
            }
        }

        // additional setup for "All" dialog
        if (callerType == 2) {

            // Copy of the mode for the listener below: 3 sends e-mail, 4 sends SMS, and any other
            // value sends nothing.
            final int index = type;

            // finally instantiate and update the dialog OK-Btn with a singleton onClickListener function
            okBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // close the dialog
                    window.dismiss();

                    // The popup has already closed; if nobody whose record loads is ticked,
                    // nothing is sent.
                    if (countCheckedRecipients(dialogView, activity, db) == 0)
                        return;

                    // compose message w/ all selected receivers
                    /**
                     * generate SMS message string
                     */
                    final String msg = buildMessage(
                            dialogView,
                            activity, al_userIDs, cvAppointment, db);
                    // Both modes use the same message text; only the recipient field differs.
                    if (index == 3) {
                        // compose eMail to all selected receivers
                        String aEmailAddress = collectContacts(
                                dialogView, activity, db, index);
                        // A recipient list shorter than four characters after trimming, e.g. the
                        // single address "a@b", is dropped without notice.
                        if (aEmailAddress.trim().length() < 4) return;
                        final Intent i_email = new Intent(Intent.ACTION_SEND);
                        // All addresses go into one array element as the comma-joined string that
                        // collectContacts returns.
                        i_email.putExtra(Intent.EXTRA_EMAIL  , new String[]{aEmailAddress});
                        i_email.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
                        i_email.putExtra(Intent.EXTRA_TEXT   , msg);
                        i_email.setType("message/rfc822");
                        activity.startActivity(Intent.createChooser(i_email, activity.getString(R.string.text_email)));
                    } else if (index == 4) {

                        // compose the selected SMS receiver list
                        String smsReceivers = collectContacts(
                                dialogView, activity, db, index);
                        // Same length rule as for e-mail; the numbers reach sendSms as one
                        // comma-separated string.
                        if (smsReceivers.trim().length() < 4) return;
                        // send the message to the selected receivers
                        PhoneCapabilities.sendSms(
                                activity, smsReceivers, msg, false);
                    }
                }
            });

            // disable OK button as default
            okBtn.setEnabled(false);
            // Starts disabled with the off icon; a checkbox listener switches it on once someone
            // is ticked.
            okBtn.setImageResource(R.drawable.ic_ok_off);
        }

        // show the dialog
        if (true) {
            // Shown anchored to the view passed in as anchorView, in the current UI theme.
            d.show(activity, anchorView, ThemeUtils.getUiTheme(activity));
        }
    }

    /**
     * Formatted start of the appointment whose dialog was opened last. storeAppointmentDate writes
     * it and buildMessage reads it; being static, it is shared by all dialogs.
     */
    private static String lastReservationDate = "";
    /**
     * Joins with ", " the display names of all ticked people in list order, e.g. "Anna, Ben", and
     * returns an empty string when nobody is ticked. fieldNdx is passed to
     * ContactHelper.getDisplayName unchanged.
     */
    private static String joinDisplayNames(View v,
                                   Context ctx, DatabaseHelper db, int fieldNdx) {
        String displayVal = "";
        // for all entries
        for (int j=0; j<((LinearLayout)v
                .findViewById(R.id.items_list_ll)).getChildCount(); j++) {
            if (((LinearLayout)v.findViewById(R.id.items_list_ll))
                    .getChildAt(j) instanceof LinearLayout) {
                final LinearLayout objParent = (LinearLayout)((LinearLayout)v
                        .findViewById(R.id.items_list_ll)).getChildAt(j);
                for (int k=0; k<objParent.getChildCount(); k++) {
                    if ((objParent.getChildAt(k) instanceof RecipientCheckBox) &&
                            ((RecipientCheckBox)objParent.getChildAt(k)).isChecked()) {

                        // load all user data
                        final ContentValues cvRecipient = ContactHelper.loadValues(
                                ((RecipientCheckBox)objParent.getChildAt(k)).personId, ctx, db);
                        // The loaded record serves only this check; the name itself comes from
                        // getDisplayName.
                        if (cvRecipient == null)
                            continue;

                        // compose string with several recipients
                        if (displayVal.length() > 0)
                            displayVal += ", ";
                        displayVal += ContactHelper.getDisplayName(
                                ctx, db,
                                ((RecipientCheckBox)objParent.getChildAt(k)).personId, fieldNdx);
                    }
                }
            }
        }
        return displayVal;
    }
    /**
     * Counts ticked boxes whose person record loads; the OK listener stops when the count is 0.
     */
    private static int countCheckedRecipients(View v, Activity ctx, DatabaseHelper db) {
        int count = 0;
        // for all entries
        for (int j=0; j<((LinearLayout)v
                .findViewById(R.id.items_list_ll)).getChildCount(); j++) {
            if (((LinearLayout)v.findViewById(R.id.items_list_ll))
                    .getChildAt(j) instanceof LinearLayout) {
                final LinearLayout objParent = (LinearLayout)((LinearLayout)v
                        .findViewById(R.id.items_list_ll)).getChildAt(j);
                for (int k=0; k<objParent.getChildCount(); k++) {
                    if ((objParent.getChildAt(k) instanceof RecipientCheckBox) &&
                            ((RecipientCheckBox)objParent.getChildAt(k)).isChecked()) {

                        // load all user data
                        final ContentValues cvRecipient = ContactHelper.loadValues(
                                ((RecipientCheckBox)objParent.getChildAt(k)).personId, ctx, db);
                        if (cvRecipient == null)
                            continue;

                        count++;
                    }
                }
            }
        }
        return count;
    }
    /**
     * Fills the configured template by plain string replacement: each placeholder is replaced
     * wherever it occurs, and text without placeholders stays as written. v is read only when the
     * appointment has more than one person.
     */
    private static String buildMessage(
            View v,
            Context ctx, ArrayList<Long> usrs, ContentValues appData, DatabaseHelper db) {
        /**
         * generate SMS message string
         */
        String msg = AppConfig.getConfigValue(
                ctx, ctx.getString(R.string.appCfg_msgExtTemplate));
        // Uses the date stored when the dialog opened rather than reading it from appData.
        msg = msg.replace(ctx.getString(R.string.smsPattern_date), lastReservationDate);
        // The appointment's start and end hour and minute go to minutesBetween, and its result is
        // formatted as a duration.
        msg = msg.replace(ctx.getString(R.string.smsPattern_duration),
                DateTimeUtils.formatDuration(ctx, DateTimeUtils.minutesBetween(
                        appData.getAsInteger(ctx.getString(R.string.tc_rsv_hour)),
                        appData.getAsInteger(ctx.getString(R.string.tc_rsv_minute)),
                        appData.getAsInteger(ctx.getString(R.string.tc_rsv_end_hour)),
                        appData.getAsInteger(ctx.getString(R.string.tc_rsv_end_minute))
                )));
        // The appointment's latitude and longitude are formatted by GeoUtils into the location
        // placeholder.
        msg = msg.replace(ctx.getString(R.string.smsPattern_gpsLocation),
                GeoUtils.formatLocation(
                        appData.getAsDouble(ctx.getString(R.string.tc_rsv_loc_lat)),
                        appData.getAsDouble(ctx.getString(R.string.tc_rsv_loc_lng))));
        String displayFname = "";
        String displayLname = "";
        // With exactly one person in the appointment, both name fields come from that record
        // whether or not the person is ticked.
        if (usrs.size() == 1) {
            final ContentValues cvRecipient =
                    ContactHelper.loadValues(
                            usrs.get(0), ctx, db);
            // A missing or empty record leaves both names empty.
            if ((cvRecipient != null) && (cvRecipient.size() > 0)) {
                displayFname = cvRecipient.getAsString(
                        ctx.getString(R.string.tc_user_surname));
                displayLname = cvRecipient.getAsString(
                        ctx.getString(R.string.tc_user_name));
            }
        } else if (msg.contains(ctx.getString(R.string.smsPattern_fname))) {
            // With several people, only one of the two name placeholders is filled from the ticked
            // people: the fname one if the template contains it, else the name one.
            displayFname = joinDisplayNames(v,
                    ctx, db, 2);
        } else if (msg.contains(ctx.getString(R.string.smsPattern_name))) {
            displayLname = joinDisplayNames(v,
                    ctx, db, 2);
        }
        // Any name placeholder left unfilled above is replaced with an empty string here.
        msg = msg.replace(ctx.getString(R.string.smsPattern_fname), displayFname);
        msg = msg.replace(ctx.getString(R.string.smsPattern_name), displayLname);
        // The signature comes from the app configuration.
        msg = msg.replace(ctx.getString(R.string.smsPattern_signature),
                AppConfig.getConfigValue(
                        ctx, ctx.getString(R.string.app_cfg_param_sms_sign)));
        return msg;
    }
    // Append the eMail addresses (index 3) or phone numbers (index 4) of all selected receivers
    // and return the concatenated string
    private static String collectContacts(View v,
                                   Activity ctx, DatabaseHelper db, int index) {
        // for all entries
        String contacts = "";
        for (int j=0; j<((LinearLayout)v
                .findViewById(R.id.items_list_ll)).getChildCount(); j++) {
            if (((LinearLayout)v.findViewById(R.id.items_list_ll))
                    .getChildAt(j) instanceof LinearLayout) {
                final LinearLayout objParent = (LinearLayout)((LinearLayout)v
                        .findViewById(R.id.items_list_ll)).getChildAt(j);
                for (int k=0; k<objParent.getChildCount(); k++) {
                    if ((objParent.getChildAt(k) instanceof RecipientCheckBox) &&
                            ((RecipientCheckBox)objParent.getChildAt(k)).isChecked()) {
                        // load all user data
                        final ContentValues cvRecipient = ContactHelper.loadValues(
                                ((RecipientCheckBox)objParent.getChildAt(k)).personId, ctx, db);
                        // Ticked boxes whose record does not load add nothing.
                        if (cvRecipient == null)
                            continue;
                        // pick the column of the requested contact type
                        final String fieldKey;
                        if (index == 3) {
                            fieldKey = ctx.getString(R.string.tc_user_email);
                        } else if (index == 4) {
                            fieldKey = ctx.getString(R.string.tc_user_tel_no);
                        } else {
                            fieldKey = "";
                        }
                        if (fieldKey.trim().length() > 0) {
                            if (contacts.length() > 0)
                                contacts += ",";
                            contacts += cvRecipient.getAsString(fieldKey);
                        }
                    }
                }
            }
        }
        return contacts;
    }
    /**
     * Sets calendar in place to the appointment's start and stores it formatted in
     * lastReservationDate. The stored month goes straight into Calendar.set, which counts January
     * as 0.
     */
    private static void storeAppointmentDate(Context ctx,
                                  ContentValues appoitmentRecord, Calendar calendar) {
        // ignore Seconds that came from system automatically but not asked in dialog
        calendar.set(Calendar.SECOND, 0);

        // Only year through minute are set, so the seconds zeroed above stay zero.
        calendar.set(appoitmentRecord.getAsInteger(ctx.getString(R.string.tc_rsv_year)),
                appoitmentRecord.getAsInteger(ctx.getString(R.string.tc_rsv_month)),
                appoitmentRecord.getAsInteger(ctx.getString(R.string.tc_rsv_day)),
                appoitmentRecord.getAsInteger(ctx.getString(R.string.tc_rsv_hour)),
                appoitmentRecord.getAsInteger(ctx.getString(R.string.tc_rsv_minute)));
        lastReservationDate = DateTimeUtils.formatDateTime(ctx, calendar);
    }
}
