package app.backup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

@SuppressLint("Range") public class TodoTaskDb {

	/**
	 * Moves the given Calendar, changing it in place, from the due time to the reminder time for
	 * the mode and returns that time in epoch milliseconds. Mode -1 returns 0 and leaves the
	 * Calendar untouched. Modes 1 to 6 subtract a fixed offset. Modes 7 to 10 go to the previous
	 * day at a fixed hour with zero minutes. Any other mode leaves the due time, cut to the whole
	 * minute. Example: due 10:37:42 with mode 3 gives 10:07:00.
	 */
	private static long computeReminderMillis(Calendar dueDate, int reminderModeIndex) {
		
		long notifTime = 0;
		
		if(reminderModeIndex == -1)
		{
			return 0;
		}			
							
		// Seconds and milliseconds are cleared before the offset, so every reminder lands on a
		// whole minute.
		dueDate.set(Calendar.SECOND,  0); 
	    dueDate.set(Calendar.MILLISECOND,  0); 
			
		switch(reminderModeIndex)
        {   	
	    	case 1: //5 mins before
	    		dueDate.add(Calendar.MINUTE,-5); 
	    		break;
	    		
	    	case 2: //15 mins before
	    		dueDate.add(Calendar.MINUTE,-15);    		
	    		break;
	    		
	    	case 3: //30 mins before
	    		dueDate.add(Calendar.MINUTE,-30);    		
	    		break;
	    	
	    	case 4: //1 hr. before
	    		dueDate.add(Calendar.HOUR_OF_DAY,-1);    		
	    		break;
	    		
	    	case 5: //2 hrs. before
	    		dueDate.add(Calendar.HOUR_OF_DAY,-2);
	    		break;
	    		
	    	case 6: //4 hrs. before
	    		dueDate.add(Calendar.HOUR_OF_DAY,-4);    		
	    		break;
	    		
	    	// The day-before modes keep the date and replace the time of day: a task due on the
	    	// 5th at 09:20 with mode 7 is reminded on the 4th at 08:00. If that hour is already
	    	// past, the reminder lies in the past.
	    	case 7: //1 day before, 8am
	    		dueDate.add(Calendar.DAY_OF_YEAR,-1); 
	    		dueDate.set(Calendar.MINUTE,0); 
	    		dueDate.set(Calendar.HOUR_OF_DAY,8);
	    		break;
	    		
	    	case 8: //1 day before, 11am
	    		dueDate.add(Calendar.DAY_OF_YEAR,-1); 
	    		dueDate.set(Calendar.MINUTE,0); 
	    		dueDate.set(Calendar.HOUR_OF_DAY,11);
	    		break;
	    	
	    	case 9: //1 day before, 4pm
	    		dueDate.add(Calendar.DAY_OF_YEAR,-1); 
	    		dueDate.set(Calendar.MINUTE,0); 
	    		dueDate.set(Calendar.HOUR_OF_DAY,16);
	    		break;
	    		
	    	case 10: //1 day before, 7pm
	    		dueDate.add(Calendar.DAY_OF_YEAR,-1);
	    		dueDate.set(Calendar.MINUTE,0); 
	    		dueDate.set(Calendar.HOUR_OF_DAY,19);
	    		break;
    	
        }    
		
		dueDate.set(Calendar.SECOND,  0); 
		dueDate.set(Calendar.MILLISECOND,  0);	
		
		// Read in the Calendar's own time zone, so the fixed hours in modes 7 to 10 are local
		// hours.
		notifTime = dueDate.getTimeInMillis();
  
		return notifTime;

	}

	/**
	 * The update has no where clause, so every row of the table gets -1 in its tc_rdb_id column.
	 */
	public static void clearReservationIds (Activity activity, DatabaseHelper dbManager)
	{
        String tableName = activity.getResources().getString(R.string.db_tbl_todotask);	
		ContentValues args = new ContentValues();
		args.put(activity.getResources().getString(R.string.tc_rdb_id), -1);

        SQLiteDatabase writableDb = dbManager.getWritableDatabase();		
		writableDb.update(tableName, args, null, null);	
	}

	/**
	 * The null where clause deletes every row of the table. The result compares the reported
	 * deleted-row count with 1.
	 */
	public static boolean deleteAllTodoTasks(Activity activity, DatabaseHelper dbManager) {
		
		String databaseTableName = activity.getResources().getString(R.string.db_tbl_todotask);
		
        SQLiteDatabase writableDb = dbManager.getWritableDatabase();

		return writableDb.delete(databaseTableName, null, null) == 1;
	}
	
	/**
	 * Deletes the row whose _id equals id and returns true whatever the number of rows removed.
	 */
	public static boolean deleteTodoTask (long id, Activity activity, DatabaseHelper dbManager) {
				
		String databaseTableName = activity.getResources().getString(R.string.db_tbl_todotask);
	    String where = "_id = ?";
        String[] whereArgs = { "" + id };
	    
        SQLiteDatabase writableDb = dbManager.getWritableDatabase();
		writableDb.delete(databaseTableName, where, whereArgs);
		
		return true; 
	}

	
	/**
	 * Deletes two kinds of rows in one statement. The first is unlinked tasks (rsv id -1) that are
	 * marked done (1) and due before the cutoff. The second is linked tasks (rsv id other than -1)
	 * whose tc_rdb_id is -1, whatever their due time or state.
	 */
	public static boolean deleteExpiredTodoTasks(Activity activity, DatabaseHelper dbManager)
	{
		
		String databaseTableName = activity.getResources().getString(R.string.db_tbl_todotask);
			    
		// The cutoff is 00:00:05 local time on today's date two years back. For example, on the
		// 10th of a month the cutoff is 00:00:05 on the 10th of that month two years earlier.
		// Milliseconds keep their current value.
		Calendar cutoffTime = Calendar.getInstance();
		
		cutoffTime.set(Calendar.HOUR_OF_DAY,  0);
		cutoffTime.set(Calendar.MINUTE,  0); 
		cutoffTime.set(Calendar.SECOND,  5); 
		cutoffTime.add(Calendar.YEAR, -2);
		
	    String whereClause = "( " + 	
				activity.getResources().getString(R.string.tc_todotask_rsv_id) + " == " + "?" + " AND " +
				activity.getResources().getString(R.string.tc_todotask_due_ts) + " < " + "?" + " AND " +
				activity.getResources().getString(R.string.tc_todotask_done) + " = " + "?" +
	    
				" ) OR " + 
	           
	          "( " + 
	           
				activity.getResources().getString(R.string.tc_todotask_rsv_id) + " <> " + "?" + " AND " +
				activity.getResources().getString(R.string.tc_rdb_id) + " = " + "?" +
				    
				" )";
	    
			
        // Binds the placeholders in order: rsv id -1, the cutoff millis, done 1, then rsv id not
        // -1 and tc_rdb_id -1.
        String[] whereArgs = { "-1" , "" + cutoffTime.getTimeInMillis(), "1", "-1" ,"-1"};		
        
        SQLiteDatabase writableDb =  dbManager.getWritableDatabase();
        
        int itemsDeleted =  writableDb.delete(databaseTableName, whereClause, whereArgs);    	
        
        return itemsDeleted == 1;	    	    
	    	        
	}

    /**
     * Converts all todo tasks to encoded backup lines, one per task; null when there are none
     */
	public static ArrayList<String> exportTodoTasks(Context context, DatabaseHelper dbManager)
	{
		ArrayList<String> resultList = null;
		
		String tableName = context.getResources().getString(R.string.db_tbl_todotask);
		String tableSeparator = context.getResources().getString(R.string.a17f);
		
		// Only ids are queried here; all other fields of each row are reloaded by id through
		// loadTodoTaskValues.
		String[] asColumnsToReturn = new String[] {   context.getResources().getString(R.string.tc_id) };
		
		SQLiteDatabase writableDb =  dbManager.getWritableDatabase();		
        Cursor itemsCursor =  writableDb.query(tableName, asColumnsToReturn, null, null, null, null, null, null);
        
        String openTagSign = context.getResources().getString(R.string.lt);
        String openTagSignEnd = context.getResources().getString(R.string.nlt);
        
        String closeTagSign = context.getResources().getString(R.string.gt);
        
        String dataRecSign = context.getResources().getString(R.string.dr);
        String dataRecSignEnd = context.getResources().getString(R.string.ndr);
        
        // The table tag is built from two resource strings around the separator; tableTagSign is
        // emptied after the first record.
        String tableTagSign = context.getResources().getString(R.string.ltt) + tableSeparator + context.getResources().getString(R.string.nltt);      
                             
        // An empty table or a null cursor returns null rather than an empty list.
        if (itemsCursor != null && itemsCursor.moveToFirst() ) 
        {
        	 int recNum = 0;
        	 resultList = new ArrayList<String>();
        	 
        	 do
        	 {
        		 Long recordId = new Long(itemsCursor.getLong(itemsCursor.getColumnIndex(context.getResources().getString(R.string.tc_id))));
        		 
        		 //the table tag precedes the first record only
        		 String taskLine = tableTagSign + dataRecSign + recordId + closeTagSign;
        		 
                 // Reloads every copied column of this row by its id.
                 ContentValues todoItemValues =  TodoTaskDb.loadTodoTaskValues(recordId, context, dbManager);
                 
                 Long dueDateTime = todoItemValues.getAsLong(context.getResources().getString(R.string.tc_todotask_due_ts));
						
                 if(dueDateTime == -1)
				 {
				 	long subitemId = todoItemValues.getAsLong(context.getResources().getString(R.string.tc_todotask_subitem_id));
				 }

				 
				 ContactEntry cEntry = new ContactEntry(recordId,todoItemValues);
				 
				 // Fields are written in the fixed order 0 to 10. Each is an open tag carrying its
				 // index, then the base64 text of the value, then an end tag with the same index.
				 // importTodoTasks matches pieces by these same indexes. A null column becomes the
				 // text "null" through string concatenation before encoding.
				 taskLine += openTagSign + "0" + closeTagSign; //opening field       		 
	     		 String fieldValue = BackupManager2.base64Encode("" + cEntry.getValues().getAsLong(context.getResources().getString(R.string.tc_todotask_due_ts)));		     		
	     		 taskLine += fieldValue; //value of the field
	     		 taskLine += openTagSignEnd + "0" + closeTagSign; //ended		     			     		
	     		 
	     		 
	     		 taskLine += openTagSign + "1" + closeTagSign; //opening field       		 
	     		 fieldValue = BackupManager2.base64Encode("" + cEntry.getValues().getAsLong(context.getResources().getString(R.string.tc_todotask_rsv_id)));		     		
	     		 taskLine += fieldValue; //value of the field
	     		 taskLine += openTagSignEnd + "1" + closeTagSign; //ended		     			     		
				 
	     		 
	     		 taskLine += openTagSign + "2" + closeTagSign; //opening field       		 
	     		 // Field 2 holds the subitem id, read from the same ContentValues that
	     		 // loadTodoTaskValues built.
	     		 fieldValue = BackupManager2.base64Encode("" + cEntry.getValues().getAsLong(context.getResources().getString(R.string.tc_todotask_subitem_id)));		     		
	     		 taskLine += fieldValue; //value of the field
	     		 taskLine += openTagSignEnd + "2" + closeTagSign; //ended		     			     		
				 
	     		 taskLine += openTagSign + "3" + closeTagSign; //opening field       		 
	     		 fieldValue = BackupManager2.base64Encode("" + cEntry.getValues().getAsInteger(context.getResources().getString(R.string.tc_todotask_subitem_type)));		     		
	     		 taskLine += fieldValue; //value of the field
	     		 taskLine += openTagSignEnd + "3" + closeTagSign; //ended		     			     		
				 
	     		 taskLine += openTagSign + "4" + closeTagSign; //opening field       		 
	     		 fieldValue = BackupManager2.base64Encode("" + cEntry.getValues().getAsInteger(context.getResources().getString(R.string.tc_todotask_done)));		     		
	     		 taskLine += fieldValue; //value of the field
	     		 taskLine += openTagSignEnd + "4" + closeTagSign; //ended		     			     					     		
	     		
	     		 taskLine += openTagSign + "5" + closeTagSign; //opening field       		 
	     		 fieldValue = BackupManager2.base64Encode("" + cEntry.getValues().getAsLong(context.getResources().getString(R.string.tc_todotask_done_ts)));		     		
	     		 taskLine += fieldValue; //value of the field
	     		 taskLine += openTagSignEnd + "5" + closeTagSign; //ended		     			     					     		

	     		 taskLine += openTagSign + "6" + closeTagSign; //opening field       		 
	     		 // Title, description and progress are text columns. They are encoded as strings,
	     		 // so any characters the column holds pass through base64 unchanged.
	     		 fieldValue = BackupManager2.base64Encode("" + cEntry.getValues().getAsString(context.getResources().getString(R.string.tc_todotask_title)));		     		
	     		 taskLine += fieldValue; //value of the field
	     		 taskLine += openTagSignEnd + "6" + closeTagSign; //ended		     			     		
				 
	     		 taskLine += openTagSign + "7" + closeTagSign; //opening field       		 
	     		 fieldValue = BackupManager2.base64Encode("" + cEntry.getValues().getAsString(context.getResources().getString(R.string.tc_todotask_desc)));		     		
	     		 taskLine += fieldValue; //value of the field
	     		 taskLine += openTagSignEnd + "7" + closeTagSign; //ended		     			     		
				 
	     		 taskLine += openTagSign + "8" + closeTagSign; //opening field       		 
	     		 fieldValue = BackupManager2.base64Encode("" + cEntry.getValues().getAsString(context.getResources().getString(R.string.tc_todotask_progress)));		     		
	     		 taskLine += fieldValue; //value of the field
	     		 taskLine += openTagSignEnd + "8" + closeTagSign; //ended		     			     		
				 
	     		 
	     		 taskLine += openTagSign + "9" + closeTagSign; //opening field       		 
	     		 fieldValue = BackupManager2.base64Encode("" + cEntry.getValues().getAsLong(context.getResources().getString(R.string.tc_create_ts)));		     		
	     		 taskLine += fieldValue; //value of the field
	     		 taskLine += openTagSignEnd + "9" + closeTagSign; //ended		     			     		

				 // Field 10 holds the reminder mode, written last, after the creation time in
				 // field 9.
				 taskLine += openTagSign + "10" + closeTagSign; //opening field
				 fieldValue = BackupManager2.base64Encode("" + cEntry.getValues().getAsInteger(context.getResources().getString(R.string.tc_todotask_reminder_mode)));
				 taskLine += fieldValue; //value of the field
				 taskLine += openTagSignEnd + "10" + closeTagSign; //ended



				 // The record end sign closes the line. One line is produced per row, in cursor
				 // order.
				 taskLine += dataRecSignEnd;
				 
				 // recNum always equals the list size here, so this insert appends.
				 resultList.add(recNum, taskLine);
				 
		         recNum++;		                
		         
		         tableTagSign = "";
	         
	        }		 
	        while (itemsCursor.moveToNext());
        }
        else
        {
        	 resultList = null;
        }
		
	    if(itemsCursor != null)
        	itemsCursor.close();

		return resultList;
	}
	
	/**
	 * Copies the listed columns of the row with this id into ContentValues keyed by the resource
	 * column names, and returns null when no row matches. The id column itself is not copied, so
	 * callers keep the id separately.
	 */
	public static ContentValues loadTodoTaskValues (long id, Context context, DatabaseHelper dbManager)
	{
		ContentValues todoItemVals = new ContentValues();		
		
		String tableName = context.getResources().getString(R.string.db_tbl_todotask);
					  
		// All columns are selected, so getColumnIndex finds every column copied below.
		String[] asColumnsToReturn = new String[] {   "*"   };
	    String strSelection = context.getResources().getString(R.string.tc_id)  + " = ?";
	    String[] asSelectionArgs = new String[] { ""+id };
		
        SQLiteDatabase writableDb =  dbManager.getWritableDatabase();
        
        // The where clause binds the id as text, and only the first matching row is read.
        Cursor itemCursor = writableDb.query(tableName, asColumnsToReturn, strSelection, asSelectionArgs, null, null, null, null);
        
        if(itemCursor != null  && itemCursor.moveToFirst())        
        {
        	   todoItemVals.put(context.getResources().getString(R.string.tc_todotask_due_ts),itemCursor.getLong(itemCursor.getColumnIndex(context.getResources().getString(R.string.tc_todotask_due_ts))));
			   
        	   todoItemVals.put(context.getResources().getString(R.string.tc_todotask_reminder_mode),itemCursor.getInt(itemCursor.getColumnIndex(context.getResources().getString(R.string.tc_todotask_reminder_mode))));


			   todoItemVals.put(context.getResources().getString(R.string.tc_todotask_rsv_id),itemCursor.getLong(itemCursor.getColumnIndex(context.getResources().getString(R.string.tc_todotask_rsv_id))));
        	   todoItemVals.put(context.getResources().getString(R.string.tc_todotask_subitem_id),itemCursor.getLong(itemCursor.getColumnIndex(context.getResources().getString(R.string.tc_todotask_subitem_id))));
        	   todoItemVals.put(context.getResources().getString(R.string.tc_todotask_subitem_type),itemCursor.getInt(itemCursor.getColumnIndex(context.getResources().getString(R.string.tc_todotask_subitem_type))));
			   todoItemVals.put(context.getResources().getString(R.string.tc_todotask_done),itemCursor.getInt(itemCursor.getColumnIndex(context.getResources().getString(R.string.tc_todotask_done))));
        	   todoItemVals.put(context.getResources().getString(R.string.tc_todotask_done_ts),itemCursor.getLong(itemCursor.getColumnIndex(context.getResources().getString(R.string.tc_todotask_done_ts))));

        	   todoItemVals.put(context.getResources().getString(R.string.tc_todotask_title),itemCursor.getString(itemCursor.getColumnIndex(context.getResources().getString(R.string.tc_todotask_title))));
        	   todoItemVals.put(context.getResources().getString(R.string.tc_todotask_desc),itemCursor.getString(itemCursor.getColumnIndex(context.getResources().getString(R.string.tc_todotask_desc))));
        	   todoItemVals.put(context.getResources().getString(R.string.tc_todotask_progress),itemCursor.getString(itemCursor.getColumnIndex(context.getResources().getString(R.string.tc_todotask_progress))));
			   todoItemVals.put(context.getResources().getString(R.string.tc_create_ts),itemCursor.getLong(itemCursor.getColumnIndex(context.getResources().getString(R.string.tc_create_ts))));
        	   
        	   
        }
        else
        {
        	todoItemVals = null;
        }
        
        if(itemCursor != null )        
 	   		itemCursor.close();
		
		return todoItemVals;
	}	

	/**
	 * Builds one reminder record per task that is not done (done ts -1), has a reminder mode other
	 * than -1 and is due at or after the start of today in local time, ordered by due time. Tasks
	 * whose computed reminder time is not more than one second ahead of now are left out. Each
	 * record holds the task id as parent, type 3, the reminder time and a last-fired time of 0.
	 * With no matches the list is empty, not null.
	 */
	public static ArrayList<ContentValues> loadReminders(Context context, DatabaseHelper dbManager) 
	{

		ArrayList<ContentValues> reminders = new ArrayList<ContentValues>();
		
		String tableName = context.getResources().getString(R.string.db_tbl_todotask);
		
		String[] asColumnsToReturn = new String[] {   context.getResources().getString(R.string.tc_id),
													  context.getResources().getString(R.string.tc_todotask_due_ts),
													  context.getResources().getString(R.string.tc_todotask_done_ts),
													  context.getResources().getString(R.string.tc_todotask_reminder_mode)
												   };
	
	    // Due times are stored in milliseconds, so integer division by 1000 feeds SQLite's
	    // unixepoch modifier. Comparing the two DATETIME texts in localtime keeps tasks due at any
	    // time today, even hours already past.
	    String strSelection =
	    		context.getResources().getString(R.string.tc_todotask_done_ts)  + " == " + "?" +
	    			      		
	    		"  AND ( " +
	    			 	context.getResources().getString(R.string.tc_todotask_reminder_mode)  + " <> " + "?" +
	    		 "  ) AND ( " +
	    		    "  DATETIME(" +
	    			context.getResources().getString(R.string.tc_todotask_due_ts)  + "/1000,'unixepoch','localtime')  >= DATETIME('now', 'localtime', 'start of day')" +
	    			 " )";
	    	
	    // Both placeholders bind -1: done ts must equal -1 and reminder mode must differ from -1.
	    String[] asSelectionArgs = new String[] { "-1" , "-1" } ;

		String orderStr = context.getResources().getString(R.string.tc_todotask_due_ts);
		
        SQLiteDatabase writableDb =  dbManager.getWritableDatabase();
        
        Cursor todoTaskCursor =
        	writableDb.query(tableName, asColumnsToReturn, strSelection, asSelectionArgs, null, null, orderStr, null);
       
        if(todoTaskCursor != null && 
        		       todoTaskCursor.moveToFirst())        
        { 
         	int itemNum = 0;        	 	 

         	// One Calendar is reused for every row. It is reset from the row's due time on each
         	// pass, because computeReminderMillis moves it.
         	Calendar ttCal = Calendar.getInstance();        					 
       	    ttCal.set(Calendar.SECOND,  0); 
       	    ttCal.set(Calendar.MILLISECOND,  0); 

       	    // Now is read once before the loop, so every row is compared with the same instant.
       	    long timeNowMs = System.currentTimeMillis();
         	
         	do
        	{        		        		 
        		Long itemTodoId =  new Long(todoTaskCursor.getLong(todoTaskCursor.getColumnIndex(context.getResources().getString(R.string.tc_id))));
        		        		
        		
        	    ContentValues reminder = new ContentValues();

        		reminder.put(context.getString(R.string.tc_rmd_parent_id  ), itemTodoId   );
        		
        		reminder.put(context.getString(R.string.tc_rmd_type  ), 3);

        		ttCal.setTimeInMillis(todoTaskCursor.getLong(todoTaskCursor.getColumnIndex(context.getResources().getString(R.string.tc_todotask_due_ts))));
        		ttCal.set(Calendar.SECOND,  0); 
        		ttCal.set(Calendar.MILLISECOND,  0); 
        		
        		
        		Long ttDueDateUtcMs = ttCal.getTimeInMillis();
        		
        		int reminderMode = todoTaskCursor.getInt(todoTaskCursor.getColumnIndex(context.getResources().getString(R.string.tc_todotask_reminder_mode)) );        		     			      		
				 
				// Example: a task due today at 18:00 with mode 5 gives 16:00. If now is 16:30 the
				// reminder is already past and no record is added.
				long notifTime = computeReminderMillis(ttCal, reminderMode);
				
				// The one-second margin also drops reminders due within the next second.
				if(notifTime > timeNowMs + 1000)//only reminders still in the future
				{
					reminder.put(context.getString(R.string.tc_rmd_ts), notifTime  );	
					
					//not fired yet
					reminder.put(context.getString(R.string.tc_rmd_lastfired_ts), 0L  );
				
																					
					// itemNum counts only added reminders, so it always equals the list size and
					// this appends.
					reminders.add(itemNum, reminder);
					
					itemNum++;									
				}
	   			 		         		
        	 }
         	 while (todoTaskCursor.moveToNext());

		}
        
        if(todoTaskCursor != null )        
        	todoTaskCursor.close();

        return reminders;
	}

	/**
	 * Returns every task, earliest due time first, as a ContactEntry built from its id and a
	 * ContentValues holding the same columns that loadTodoTaskValues copies. An empty table gives
	 * an empty list, not null.
	 */
	public static ArrayList<ContactEntry> loadAllTodoTasks(Activity activity, DatabaseHelper dbManager)
	{
		ArrayList<ContactEntry> todoTasks = new ArrayList<ContactEntry>();
		
		String tableName = activity.getResources().getString(R.string.db_tbl_todotask);

	    String[] asColumnsToReturn = new String[] {   "*"   };
	    String strSelection = null;
	    String[] asSelectionArgs = null;
		// The column name is quoted with backticks in the ORDER BY clause.
		String strSortOrder = "`" + activity.getResources().getString(R.string.tc_todotask_due_ts) + "`" + " ASC";
		
        SQLiteDatabase writableDb =  dbManager.getWritableDatabase();
        
        Cursor allTodoTasksCursor = writableDb.query(tableName, asColumnsToReturn, strSelection, asSelectionArgs, null, null, strSortOrder, null);
        
        if(allTodoTasksCursor != null  && allTodoTasksCursor.moveToFirst())        
        { 	
        	 int taskNum = 0;
        	 do
        	 {
        		 Long taskId = new Long(allTodoTasksCursor.getLong(allTodoTasksCursor.getColumnIndex(activity.getResources().getString(R.string.tc_id))));

				 ContentValues vals = new ContentValues();

				 vals.put(activity.getResources().getString(R.string.tc_todotask_due_ts),allTodoTasksCursor.getLong(allTodoTasksCursor.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_due_ts))));
				 vals.put(activity.getResources().getString(R.string.tc_todotask_reminder_mode),allTodoTasksCursor.getInt(allTodoTasksCursor.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_reminder_mode))));

				 vals.put(activity.getResources().getString(R.string.tc_todotask_rsv_id),allTodoTasksCursor.getLong(allTodoTasksCursor.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_rsv_id))));
				 vals.put(activity.getResources().getString(R.string.tc_todotask_subitem_id),allTodoTasksCursor.getLong(allTodoTasksCursor.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_subitem_id))));
				 vals.put(activity.getResources().getString(R.string.tc_todotask_subitem_type),allTodoTasksCursor.getInt(allTodoTasksCursor.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_subitem_type))));
        		 vals.put(activity.getResources().getString(R.string.tc_todotask_done),allTodoTasksCursor.getInt(allTodoTasksCursor.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_done))));
        		 vals.put(activity.getResources().getString(R.string.tc_todotask_done_ts),allTodoTasksCursor.getLong(allTodoTasksCursor.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_done_ts))));

        		 vals.put(activity.getResources().getString(R.string.tc_todotask_title),allTodoTasksCursor.getString(allTodoTasksCursor.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_title))));
        		 vals.put(activity.getResources().getString(R.string.tc_todotask_desc),allTodoTasksCursor.getString(allTodoTasksCursor.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_desc))));
        		 vals.put(activity.getResources().getString(R.string.tc_todotask_progress),allTodoTasksCursor.getString(allTodoTasksCursor.getColumnIndex(activity.getResources().getString(R.string.tc_todotask_progress))));

				 vals.put(activity.getResources().getString(R.string.tc_create_ts),allTodoTasksCursor.getLong(allTodoTasksCursor.getColumnIndex(activity.getResources().getString(R.string.tc_create_ts))));


				 ContactEntry todoTask = new ContactEntry(taskId,vals);

				 // taskNum always equals the list size, so tasks stay in the cursor's due-time
				 // order.
				 todoTasks.add(taskNum, todoTask);
				 
				 taskNum++;
				 
        	 }
        	 while(allTodoTasksCursor.moveToNext());
        }
				
		if(allTodoTasksCursor != null )        
	   		allTodoTasksCursor.close();		
		
		return todoTasks;
	}


	/**
	 * Maps reservation id -> { todo task database id, due time (unix time ms) }
	 * for todo tasks linked to a reservation and having no subitem
	 */
	public static  HashMap<Long, long[]> loadReservationSubitemMap(Context context, DatabaseHelper dbManager)
	{
		HashMap<Long,  long[]>rsvIdToIdMap = new HashMap<Long,  long[]>();
		
		String tableName = context.getString(R.string.db_tbl_todotask);

	    String[] asOptionalColumnsToReturn = new String[] {   
	    		context.getString(R.string.tc_id  ),
	    		context.getString(R.string.tc_todotask_due_ts  ),
	    		
	    		context.getString(R.string.tc_todotask_rsv_id  ),
	    		context.getString(R.string.tc_todotask_subitem_id  ),
	    		context.getString(R.string.tc_todotask_due_ts  )
					};
	
	    // Both placeholders bind -1: rsv id must differ from -1 and subitem id must equal -1.
	    String strSelection =
	    		context.getString(R.string.tc_todotask_rsv_id  ) + " != " + "?" + " AND " +
	    			 context.getString(R.string.tc_todotask_subitem_id  ) + " = " + "?";
	    	
	    
	    String[] asSelectionArgs = new String[] { "-1" , "-1" };

		String strSortOrder = null;
		
        SQLiteDatabase writableDb =  dbManager.getWritableDatabase();
        
        Cursor allTodoTasksDueCursor = writableDb.query(tableName, asOptionalColumnsToReturn, strSelection, asSelectionArgs, null, null, strSortOrder, null);
        
        if(allTodoTasksDueCursor != null  && allTodoTasksDueCursor.moveToFirst())        
        { 	
        	 do
        	 {
        			 Long rsvId = new Long(allTodoTasksDueCursor.getLong(allTodoTasksDueCursor.getColumnIndex(context.getString(R.string.tc_todotask_rsv_id ))));

        			 // params[0] is the row id and params[1] the due time in milliseconds.
        			 long[] params = new long[2];
        			 params[0] = allTodoTasksDueCursor.getLong(allTodoTasksDueCursor.getColumnIndex(context.getString(R.string.tc_id ) ));
        			 params[1] = allTodoTasksDueCursor.getLong(allTodoTasksDueCursor.getColumnIndex(context.getString(R.string.tc_todotask_due_ts )));        					        		 
        			 
        			 // When two rows share a reservation id, the row read later replaces the
        			 // earlier entry. With no sort order, which row that is depends on the order
        			 // SQLite returns.
        			 rsvIdToIdMap.put(rsvId, params);
        		                      	 
        	 }
        	 while(allTodoTasksDueCursor.moveToNext());
        }
				
		if(allTodoTasksDueCursor != null )        
			allTodoTasksDueCursor.close();
		
		return rsvIdToIdMap;
	}

	
	/**
	 * Inserts vals as a new row and returns its row id. insertOrThrow throws SQLException on
	 * failure instead of returning -1.
	 */
	public static long insertTodoTask(ContentValues vals, Activity activity, DatabaseHelper dbManager)
	{
		String databaseTableName = activity.getResources().getString(R.string.db_tbl_todotask);		
        SQLiteDatabase writableDb = dbManager.getWritableDatabase();

		long newDbId = writableDb.insertOrThrow(databaseTableName, null, vals);
		
		return newDbId;
	}
	
	/**
	 * Rebuilds one task row from the tag pieces of a backup line and inserts it with taskId in the
	 * id column. Each piece is recognised by its leading open tag with index 0 to 10, and its
	 * value is base64-decoded into the matching column. Pieces with no known prefix are ignored,
	 * and columns with no piece are left out of the insert. An exception while parsing, such as a
	 * number that fails to parse, drops the whole row. Insert failures are not caught here and
	 * reach the caller.
	 */
	public static void importTodoTasks(Activity activity,  DatabaseHelper dbManager, long taskId, String[] dataTags, boolean overwriteExisting) 
	{
		ContentValues cval = new ContentValues();
		
		String openTagSign = activity.getResources().getString(R.string.lt);
        
        String closeTagSign = activity.getResources().getString(R.string.gt);
        
		try
		{
			cval.put(activity.getResources().getString(R.string.tc_id), taskId);
			
			for(String aDataRecord : dataTags)
			{
					
				String compText = "";	
				
				
					
				   // Prefixes are tried in order from 0 to 10 and the first match wins, so each
				   // piece fills at most one column.
				   compText = openTagSign + "0" + closeTagSign;
			
				   if(aDataRecord.startsWith(compText))//Due time
				   {
					   // The value starts after the first '>' character in the piece, not after
					   // closeTagSign, and runs to the end of the piece, so a piece must end right
					   // after its encoded value.
					   String content = aDataRecord.substring(aDataRecord.indexOf(">") + 1, aDataRecord.length());
					   // Numeric fields are parsed from the decoded text. A decoded "null",
					   // written for a null column on export, fails to parse and cancels the
					   // import of this row.
					   cval.put(activity.getResources().getString(R.string.tc_todotask_due_ts), new Long(BackupManager2.base64Decode(content)));
					   
				   }
				   else
				   {
					   compText = openTagSign + "1" + closeTagSign;
						
					   if(aDataRecord.startsWith(compText))//Reservation id
					   {
						   String content = aDataRecord.substring(aDataRecord.indexOf(">") + 1, aDataRecord.length());
						   cval.put(activity.getResources().getString(R.string.tc_todotask_rsv_id), new Long(BackupManager2.base64Decode(content)));
						   
					   }
					   else
					   {
						   compText = openTagSign + "2" + closeTagSign;
							
						   if(aDataRecord.startsWith(compText))//Subitem id
						   {
							   String content = aDataRecord.substring(aDataRecord.indexOf(">") + 1, aDataRecord.length());
							   cval.put(activity.getResources().getString(R.string.tc_todotask_subitem_id), new Long(BackupManager2.base64Decode(content)));
							   
							    
						   }
						   else
						   {
							   compText = openTagSign + "3" + closeTagSign;
							
							   if(aDataRecord.startsWith(compText))//Subitem type
							   {
								   String content = aDataRecord.substring(aDataRecord.indexOf(">") + 1, aDataRecord.length());
								   cval.put(activity.getResources().getString(R.string.tc_todotask_subitem_type), new Integer(BackupManager2.base64Decode(content)));
								   
							    
							   }
							   else
							   {
								   compText = openTagSign + "4" + closeTagSign;
									
								   if(aDataRecord.startsWith(compText))//Done yes/no
								   {
									   String content = aDataRecord.substring(aDataRecord.indexOf(">") + 1, aDataRecord.length());
									   cval.put(activity.getResources().getString(R.string.tc_todotask_done), new Integer(BackupManager2.base64Decode(content)));
									   
								    
								   }
								   else
								   {
									   compText = openTagSign + "5" + closeTagSign;
										
									   if(aDataRecord.startsWith(compText))//Done time
									   {
										   String content = aDataRecord.substring(aDataRecord.indexOf(">") + 1, aDataRecord.length());
										   cval.put(activity.getResources().getString(R.string.tc_todotask_done_ts), new Long(BackupManager2.base64Decode(content)));
										   
									    
									   }
									   else
									   {
										   compText = openTagSign + "6" + closeTagSign;
											
										   if(aDataRecord.startsWith(compText))//Title
										   {
											   String content = aDataRecord.substring(aDataRecord.indexOf(">") + 1, aDataRecord.length());
											   // Text fields are stored as decoded, so a null
											   // column exported as "null" comes back as the text
											   // "null".
											   cval.put(activity.getResources().getString(R.string.tc_todotask_title), BackupManager2.base64Decode(content));
											   
										    
										   }
										   else
										   {
											   compText = openTagSign + "7" + closeTagSign;
												
											   if(aDataRecord.startsWith(compText))//Desc
											   {
												   String content = aDataRecord.substring(aDataRecord.indexOf(">") + 1, aDataRecord.length());
												   cval.put(activity.getResources().getString(R.string.tc_todotask_desc), BackupManager2.base64Decode(content));
												   
											    
											   }
											   else
											   {
												   compText = openTagSign + "8" + closeTagSign;
													
												   if(aDataRecord.startsWith(compText))//Progress
												   {
													   String content = aDataRecord.substring(aDataRecord.indexOf(">") + 1, aDataRecord.length());
													   cval.put(activity.getResources().getString(R.string.tc_todotask_progress), BackupManager2.base64Decode(content));
													   
												    
												   }
												   else
												   {
													   compText = openTagSign + "9" + closeTagSign;
														
													   if(aDataRecord.startsWith(compText))//CreateTs
													   {
														   String content = aDataRecord.substring(aDataRecord.indexOf(">") + 1, aDataRecord.length());
														   cval.put(activity.getResources().getString(R.string.tc_create_ts), new Long(BackupManager2.base64Decode(content)));
														   
													    
													   }
													   else {
														   // Index 10 is checked last and fills the reminder
														   // mode column.
														   compText = openTagSign + "10" + closeTagSign;

														   if(aDataRecord.startsWith(compText))//Reminder mode
														   {
															   String content = aDataRecord.substring(aDataRecord.indexOf(">") + 1, aDataRecord.length());
															   cval.put(activity.getResources().getString(R.string.tc_todotask_reminder_mode), new Integer(BackupManager2.base64Decode(content)));

														   }
													   }
													   
												   }
												   
											   }
											   
										   }
										   
									   }
									   
								   }
								   
							   }
							   
						   }
						   
					   }
					   
				   }
					   
				
			}						  
				                         		
        }
		catch (Exception e) 
		{					
			// A null cval is what skips the insert below, so a row is added whole or not at all.
			cval = null;
		}

		if(cval != null)
		{
			insertTodoTask (cval,  activity,  dbManager);							
		}
   	
	}//end import

	/**
	 * Writes vals into the row with that _id. Columns absent from vals keep their values, and the
	 * method returns true whatever the number of rows changed.
	 */
	public static boolean updateTodoTask(long id, ContentValues vals, Activity activity, DatabaseHelper dbManager) {
		
		String databaseTableName = activity.getResources().getString(R.string.db_tbl_todotask);
	    String where = "_id = ?";
        String[] whereArgs = { "" + id };
	    
        SQLiteDatabase writableDb = dbManager.getWritableDatabase();
		writableDb.update(databaseTableName, vals, where, whereArgs);
		
		return true; 
	}

}
