package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

import app.backup.AppConfig;
import app.backup.ServantDao;
import testutil.TestDb;

@RunWith(RobolectricTestRunner.class)
public class CreateUserActivityTest {

    private Application app;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Must be set before any activity starts, so its load tasks finish synchronously.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        db = TestDb.seed().getWritableDatabase();
    }

    private CreateUserActivity open(long id) {
        // An id of -1 opens an empty form for a new customer; any other id loads that customer.
        CreateUserActivity act = Robolectric.buildActivity(CreateUserActivity.class,
                new Intent(app, CreateUserActivity.class).putExtra("user_db_id", id)).setup().get();
        // Lets the posted load work fill the fields before the test reads or types into them.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return act;
    }

    private static void type(Activity act, int id, String text) {
        ((EditText) act.findViewById(id)).setText(text);
    }

    private Cursor customer(String surname) {
        // Returns _id, name and group id for each customer with this surname; the caller moves and
        // closes the cursor.
        return db.rawQuery("SELECT _id, " + app.getString(R.string.tc_user_name) + ", "
                + app.getString(R.string.tc_user_group_id) + " FROM "
                + app.getString(R.string.db_tbl_user) + " WHERE " + app.getString(R.string.tc_user_surname)
                + " = ?", new String[] { surname });
    }

    private int photos(long customerId) {
        // Counts the photo rows tied to a customer id, including -1 for photos not yet attached to
        // a saved customer.
        Cursor c = db.rawQuery("SELECT _id FROM " + app.getString(R.string.db_tbl_cuphoto) + " WHERE "
                + app.getString(R.string.tc_cuphoto_cuId) + " = ?", new String[] { "" + customerId });
        int n = c.getCount();
        c.close();
        return n;
    }

    /** A new customer is saved in a chosen group, edited and deleted through the form and the delete dialog. */
    @Test
    public void addEditAndDeleteACustomer() {
        CreateUserActivity act = open(-1);
        // The first_name field is saved to the surname column, since customer("Novak") finds the
        // row.
        type(act, R.id.first_name, "Novak");
        type(act, R.id.name, "Ana");
        type(act, R.id.tel_no, "+385 91 111");
        act.findViewById(R.id.customer_group_sel_btn).performClick();
        LinearLayout groups = Shadows.shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.items_list_ll);
        android.widget.Button picked = (android.widget.Button) groups.getChildAt(groups.getChildCount() - 1);
        picked.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(picked.getText().toString(), ((android.widget.Button) act.findViewById(R.id.customer_group_sel_btn)).getText().toString());
        act.findViewById(R.id.ok_btn).performClick();
        // A valid save finishes the form and returns the new id as user_db_id.
        assertTrue(act.isFinishing());
        long id = Shadows.shadowOf(act).getResultIntent().getLongExtra("user_db_id", -1);
        Cursor c = customer("Novak");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(id, c.getLong(0));
        assertEquals("Ana", c.getString(1));
        assertTrue(c.getLong(2) != ServantDao.getDefaultServantId(app));
        c.close();

        // Reopening with the saved id must load the stored surname back into the form.
        act = open(id);
        assertEquals("Novak", ((EditText) act.findViewById(R.id.first_name)).getText().toString());
        type(act, R.id.name, "Anna");
        act.findViewById(R.id.ok_btn).performClick();
        c = customer("Novak");
        c.moveToFirst();
        assertEquals("Anna", c.getString(1));
        c.close();

        act = open(id);
        act.findViewById(R.id.delete_btn).performClick();
        // Deletion happens only after OK in the confirmation dialog, and the result then carries
        // -1 as user_db_id.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, customer("Novak").getCount());
        assertEquals(-1, Shadows.shadowOf(act).getResultIntent().getLongExtra("user_db_id", 0));
    }

    /** With the box ticked the customer is copied to the phone book; deleting may remove that copy too. */
    @Test
    public void copyToPhoneBookAndDeleteItThere() {
        PhoneContactsListActTest.PhoneBook book = Robolectric.buildContentProvider(PhoneContactsListActTest.PhoneBook.class)
                .create(android.provider.ContactsContract.AUTHORITY).get();
        // The copy is attempted with both contacts permissions granted, telephony reported as
        // present and the useGsm config value set to Y.
        Shadows.shadowOf(app).grantPermissions("android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS");
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        AppConfig.setConfigValue(app, app.getString(R.string.app_cfg_param_useGsm), "Y");
        CreateUserActivity act = open(-1);
        type(act, R.id.first_name, "Novak");
        type(act, R.id.name, "Ana");
        type(act, R.id.tel_no, "0911");
        ((android.widget.CheckBox) act.findViewById(R.id.chk_cp_to_phone)).setChecked(true);
        act.findViewById(R.id.ok_btn).performClick();
        long id = Shadows.shadowOf(act).getResultIntent().getLongExtra("user_db_id", -1);
        // data2 and data3 are the given-name and family-name columns of a structured-name row, so
        // the contact carries Ana Novak.
        assertEquals(1, PhoneContactsListActTest.count(book.db, "SELECT _id FROM data WHERE data3 = 'Novak' AND data2 = 'Ana'"));
        // A positive phone-book id on the customer row links it to the created contact.
        assertEquals(1, PhoneContactsListActTest.count(db, "SELECT _id FROM " + app.getString(R.string.db_tbl_user)
                + " WHERE _id = ? AND " + app.getString(R.string.tc_user_phonebook_id) + " > 0", "" + id));

        act = open(id);
        act.findViewById(R.id.delete_btn).performClick();
        android.app.Dialog dlg = ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) dlg.findViewById(R.id.del_pbook_also_cb)).setChecked(true);
        dlg.findViewById(R.id.ok_btn).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, PhoneContactsListActTest.count(book.db, "SELECT _id FROM raw_contacts"));
    }

    /** Without the call-log companion app, "from call log" explains what is missing. */
    @Test
    public void callLogChoiceWithoutCompanionAppShowsInfo() {
        CreateUserActivity act = open(-1);
        type(act, R.id.tel_no, "");
        View tel = act.findViewById(R.id.tel_no);
        // Gaining focus with an empty phone number opens the popup that offers the call-log
        // choice.
        tel.getOnFocusChangeListener().onFocusChange(tel, true);
        Shadows.shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.from_calllog_btn).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.text_CallLogLibRequired),
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Names shorter than two characters are not saved and the form stays open. */
    @Test
    public void nameUnderTwoCharactersIsRefused() {
        CreateUserActivity act = open(-1);
        type(act, R.id.first_name, "A");
        // " B " is one character once trimmed, so the form is refused even though "A" is checked
        // too.
        type(act, R.id.name, " B ");
        act.findViewById(R.id.ok_btn).performClick();
        assertFalse(act.isFinishing());
        assertEquals(0, customer("A").getCount());
    }

    /** The camera writes into a FileProvider file; the photo is stored, listed with a decoded thumbnail and deleted from its viewer. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoFromTheCameraIsAddedAndDeleted() throws Exception {
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        // The customer is inserted directly, so the form opens on an existing id and the photo can
        // be linked to it.
        long id = db.insert(app.getString(R.string.db_tbl_user), null, values("Horvat"));
        CreateUserActivity act = open(id);
        act.findViewById(R.id.add_photo_btn).performClick();
        Intent capture = Shadows.shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture output Uri uses the package name plus ".provider" as its authority.
        assertEquals(app.getPackageName() + ".provider",
                ((android.net.Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        // Writing the JPEG to photoPath plays the camera's part; the result data is null because
        // the picture is already in that file.
        Files.write(new File(act.photoPath).toPath(), jpeg());
        Shadows.shadowOf(act).receiveResult(capture, Activity.RESULT_OK, null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, photos(id));
        assertEquals(1, ((LinearLayout) act.findViewById(R.id.photo_list)).getChildCount());
        android.graphics.Bitmap thumb = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView)
                ((LinearLayout) act.findViewById(R.id.photo_list)).getChildAt(0)).getDrawable()).getBitmap();
        assertTrue(thumb.getWidth() > 0 && thumb.getHeight() > 0);

        ((LinearLayout) act.findViewById(R.id.photo_list)).getChildAt(0).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent view = Shadows.shadowOf(act).getNextStartedActivityForResult().intent;
        PhotoViewAct viewer = Robolectric.buildActivity(PhotoViewAct.class, view).setup().get();
        viewer.findViewById(R.id.delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, photos(id));
        assertTrue(viewer.isFinishing());
    }

    /** Photos taken on a new customer that is cancelled are not left for the next one saved. */
    @Test
    public void cancelledNewCustomerLeavesNoPhotos() {
        // The controller is kept so the form can be paused, stopped and destroyed after the cancel
        // click.
        ActivityController<CreateUserActivity> controller = Robolectric.buildActivity(CreateUserActivity.class,
                new Intent(app, CreateUserActivity.class).putExtra("user_db_id", -1L)).setup();
        android.content.ContentValues cv = new android.content.ContentValues();
        // A photo row with customer id -1 mimics a picture taken before the new customer was
        // saved; cancelling must remove it.
        cv.put(app.getString(R.string.tc_cuphoto_cuId), -1L);
        cv.put(app.getString(R.string.tc_cuphoto_fname), "p.jpg");
        db.insert(app.getString(R.string.db_tbl_cuphoto), null, cv);
        controller.get().findViewById(R.id.cancel_btn).performClick();
        controller.pause().stop().destroy();
        assertEquals(0, photos(-1));
    }

    private android.content.ContentValues values(String surname) {
        // The minimum row the photo test needs: a surname and the first name Ivo.
        android.content.ContentValues cv = new android.content.ContentValues();
        cv.put(app.getString(R.string.tc_user_surname), surname);
        cv.put(app.getString(R.string.tc_user_name), "Ivo");
        return cv;
    }

    /**
     * A 40×30 bitmap compressed as JPEG at quality 90. It is package-visible and static so other
     * tests can write it as a photo.
     */
    static byte[] jpeg() {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.RGB_565)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
