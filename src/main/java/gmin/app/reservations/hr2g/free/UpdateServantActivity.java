/*
 * Lets the user edit one servant record's name and note, looked up by the _id passed in the
 * servant_id extra. onCreate wires the buttons and hides the delete button. onStart reloads the
 * row into the form each time the screen starts. OK writes the trimmed fields back and returns
 * RESULT_OK with servant_db_id, and cancel returns RESULT_CANCELED with the same id. The sort
 * button opens SetGrpListPositionAct for the same record.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.backup.DatabaseHelper;
import app.backup.FooterAnimator;
import app.backup.ThemeUtils;

public class UpdateServantActivity extends Activity {

	/**
	 * Stays -1 when no servant_id extra arrives, and the sort button then ignores clicks.
	 */
	long servantId = -1L;
	
	private EditText nameField = null;
	private EditText noteField = null;

	/**
	 * Static, and set in onCreate before onStart calls loadServant, which needs it.
	 */
	static String tableName;
	private Dialog dialog = null;
	
	private FooterAnimator footerAnimator;
	
	/**
	 * Opens its own helper on each call and closes the cursor and the helper before returning.
	 * Column names come from string resources, and only name, note and list position reach the
	 * form. The stored position is shown 1-based, so 0 appears as "1". With no matching row, the
	 * fields keep their current text.
	 */
	private void loadServant(long servantId) {
		SQLiteOpenHelper dbHelper = new DatabaseHelper(getApplicationContext());

		String[] projection = { "_id",
				getApplicationContext().getResources().getString(R.string.tc_servant_name),
				getApplicationContext().getResources().getString(R.string.tc_servant_surname),
				getApplicationContext().getResources().getString(R.string.tc_servant_note),
				getApplicationContext().getResources().getString(R.string.tc_grp_list_position),
				getApplicationContext().getResources().getString(R.string.tc_servant_const_id)
		};
		String selection = "_id = ?";
		String[] selectionArgs = { servantId+"" };
		// The id is bound through the ? placeholder instead of being joined into the SQL text.
		Cursor cursor = dbHelper.getReadableDatabase().query(tableName, projection, selection, selectionArgs, null, null, null, null);
		if(cursor != null && cursor.moveToFirst()) {
			nameField.setText(cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_servant_name))));
			noteField.setText(cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_servant_note))));
			((Button) this.findViewById(R.id.dialog_position_btn))
				.setText((cursor.getInt(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_grp_list_position)))+1)+"");
		}
		if(cursor != null) 
			cursor.close();
		dbHelper.close();
	}
	
	/**
	 * Each id is checked separately. OK and cancel both finish the activity with servant_db_id
	 * set, and true is returned for every view.
	 */
	public boolean onButtonClicked(View v) {

		Intent resultIntent = new Intent();
		if (v.getId() == R.id.ok_btn) {
			SQLiteOpenHelper dbHelper = new DatabaseHelper(getApplicationContext());

			ContentValues values = new ContentValues();
			values.clear();
			values.put(getApplicationContext().getResources().getString(R.string.tc_servant_name), 
					nameField.getText().toString().trim());
			values.put(getApplicationContext().getResources().getString(R.string.tc_servant_note), 
					noteField.getText().toString().trim());
			String where = "_id = ?";
			String[] whereArgs = { servantId+"" };
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Only name and note are written; other columns, such as list position, keep their
			// stored values.
			db.update(tableName, values, where, whereArgs);
			dbHelper.close();
			
			resultIntent.putExtra("servant_db_id", servantId);
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
		}
		if (v.getId() == R.id.cancel_btn) {
			resultIntent.putExtra("servant_db_id", servantId);
			setResult(Activity.RESULT_CANCELED, resultIntent);
			finish();
		}

		if (v.getId() == R.id.delete_btn) {
			
		}
		
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyUiTheme(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_cu_group);
		

		if(getIntent() != null && getIntent().hasExtra("servant_id")) {
			servantId = getIntent().getLongExtra("servant_id", -1L);
		}
		
		nameField = this.findViewById(R.id.cu_group_name);
		noteField = this.findViewById(R.id.note);

		LinearLayout parent = ((LinearLayout)((ImageButton)this.findViewById(R.id.ok_btn)).getParent());
		// The delete button is removed from the layout here, so it never shows on this screen.
		parent.removeView(this.findViewById(R.id.delete_btn));
		
		tableName = getApplicationContext().getResources().getString(R.string.db_tbl_servant);

		((ImageView) this.findViewById(R.id.sort_groups_btn)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(servantId==-1) return;
				Intent intent = new Intent(getApplicationContext(), SetGrpListPositionAct.class);
				intent.putExtra("id", servantId);
				// Request code 12523 tags this launch. The position button's text is refreshed
				// when this screen starts again, because onStart reloads the row.
				startActivityForResult(intent, 12523);
			}
		});
		((ImageButton) this.findViewById(R.id.ok_btn)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonClicked(v);
			}
		});
		((ImageButton) this.findViewById(R.id.cancel_btn)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonClicked(v);
			}
		});

		footerAnimator = new FooterAnimator();
		footerAnimator.setupFooterMenu(this);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Intent resultIntent = new Intent();
		resultIntent.putExtra("servant_db_id", servantId);
		setResult(Activity.RESULT_CANCELED, resultIntent);
		if(dialog != null) {
			dialog.dismiss();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Reloading on every start writes the stored values back into the form, replacing unsaved
		// edits when the screen returns after being stopped.
		loadServant(servantId);
	}

	
}
