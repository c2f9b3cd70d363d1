/*
 * Reads and writes rows of the service table and converts them to and from a tagged, base64 text
 * form. listServiceStrings walks every row id, loads each row through loadServiceValues and emits
 * one tagged string per service. saveServiceFromStrings takes the pieces of such a record, decodes
 * them back into column values and inserts them with insertService. loadAllServices returns rows
 * sorted by name, while deleteById, deleteAll and updateService change rows in place. Table and
 * column names come from string resources, so each method needs a Context or Activity.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;

public class ServiceTable {

	public static boolean deleteAll(Activity act, DatabaseHelper dba){ 
			 // The delete count is compared with 1. A table holding one service gives true, while
			 // an empty table (0) or one with three services (3) gives false.
			 int	res = dba.getWritableDatabase().delete(act.getResources().getString(R.string.db_tbl_service),	null, null);	
			 return (res == 1);
	}   
	
	
public static boolean deleteById(long rid, Activity act, DatabaseHelper dba) {    
		
		String[] whereAr = {""+rid};
		  // The row count is ignored, so true is returned whether or not any row matched.
		  dba.getWritableDatabase().delete(act.getResources().getString(R.string.db_tbl_service),
												"_id = ?",
												whereAr);	 
			 return true;
	}	   
	
	
	
	
	 /**
	  * Each entry is one service: dr, the id and gt, then fields 0 to 5 (name, note, is_default,
	  * enabled, default minutes, price). Each field is wrapped as lt+n+gt, the base64 of its text,
	  * then nlt+n+gt, and the entry ends with ndr. An empty table or a null cursor gives null, not
	  * an empty list.
	  */
	 public static ArrayList<String> listServiceStrings(Context act, DatabaseHelper dba){
			
			ArrayList<String> res_list = new ArrayList<String>();
			
			String tbl_name = act.getResources().getString(R.string.db_tbl_service);
			String sectionTag = act.getResources().getString(R.string.a21f);
			String[] cols = {act.getResources().getString(R.string.tc_id)};
			
			Cursor c =  dba.getWritableDatabase().query(tbl_name,  
					cols, null,	null,	null, null,  null,null);
			
			String line = "";
			String lt = act.getResources().getString(R.string.lt);
			String nlt = act.getResources().getString(R.string.nlt);
			String gt = act.getResources().getString(R.string.gt);
			String dr = act.getResources().getString(R.string.dr);
			String ndr = act.getResources().getString(R.string.ndr);
			String ltt = act.getResources().getString(R.string.ltt);
			String nltt = act.getResources().getString(R.string.nltt);
			
		 	// Only the first entry carries the ltt+sectionTag+nltt header, because line is reset
		 	// to an empty string after each row is added.
		 	line = ltt + sectionTag + nltt;
		 	int j=0; 
			long serviceId;
			if (c != null && c.moveToFirst() ){
				do {
					serviceId = c.getLong(c.getColumnIndex(act.getResources().getString(R.string.tc_id)));
					// For service id 7 the entry begins dr+"7"+gt, then lt+"0"+gt, the base64 of
					// the name, nlt+"0"+gt, and so on through field 5.
					line += dr + serviceId + gt ;
					ContentValues cv = loadServiceValues(serviceId, act, dba);
					ContactEntry entry = new ContactEntry(serviceId,cv);
						
					// Joining with "" turns each value into text before encoding, so a price of
					// 12.5 is encoded as the text 12.5.
					line +=lt + 0 + gt +
							BackupManager2.base64Encode( "" +
							entry.getValues().getAsString(act.getResources().getString(R.string.tc_srvc_name))) +
							nlt + 0 + gt;
					line +=lt + 1 + gt +
							BackupManager2.base64Encode( "" +
							entry.getValues().getAsString(act.getResources().getString(R.string.tc_srvc_note))) +
							nlt + 1 + gt;
					
					line +=lt + 2 + gt +
							BackupManager2.base64Encode( "" +
							 entry.getValues().getAsInteger(act.getResources().getString(R.string.tc_srvc_is_default)) ) +
							nlt + 2 + gt;
					line +=lt + 3 + gt +
							BackupManager2.base64Encode( "" +
							 entry.getValues().getAsInteger(act.getResources().getString(R.string.tc_srvc_enabled)) ) +
							nlt + 3 + gt;
					
					line +=lt + 4 + gt +
							BackupManager2.base64Encode( "" +
							 entry.getValues().getAsInteger(act.getResources().getString(R.string.tc_srvc_def_dur_mins)) ) +
							nlt + 4 + gt;
					
					line +=lt + 5 + gt +
							BackupManager2.base64Encode( "" +
							 entry.getValues().getAsDouble(act.getResources().getString(R.string.tc_srvc_price)) ) +
							nlt + 5 + gt;
					
					line += ndr;
					
					res_list.add(j++,line); 
				 
					line = "";
					
					
				} while (c.moveToNext());
				
			}// if
			else
				res_list = null;
			
			 if (c!=null)
					c.close();
			return res_list;
	 }
	 
	 
	 
	 
	 
/**
 * Every column of the matching row is selected, but only the six service fields are copied, not
 * the id. If no row matches, the result is an empty ContentValues, not null.
 */
public static ContentValues loadServiceValues(long rid, Context act, DatabaseHelper dba){
	
	 ContentValues values = new ContentValues();
	 
	 
	String tbl_name = act.getResources().getString(R.string.db_tbl_service);
	String[] columns = {"*"};
	String where_clause = act.getResources().getString(R.string.tc_id) + " = ?";
	String[] where_args = {""+rid} ;
	
	Cursor cursor = dba.getWritableDatabase().query(tbl_name,
			columns,
			where_clause,
			where_args,
			null, //group by
			null, //having
			null,
			null); //limit 
		
		 
	
	if (cursor != null && cursor.moveToFirst()){
		 
		 values.put(act.getResources().getString(R.string.tc_srvc_name), 
				 cursor.getString(cursor.getColumnIndex(act.getResources().getString(R.string.tc_srvc_name))));
		 values.put(act.getResources().getString(R.string.tc_srvc_note), 
				 cursor.getString(cursor.getColumnIndex(act.getResources().getString(R.string.tc_srvc_note))));
		 
		 values.put(act.getResources().getString(R.string.tc_srvc_is_default), 
				 cursor.getInt(cursor.getColumnIndex(act.getResources().getString(R.string.tc_srvc_is_default))));
		 values.put(act.getResources().getString(R.string.tc_srvc_enabled), 
				 cursor.getInt(cursor.getColumnIndex(act.getResources().getString(R.string.tc_srvc_enabled))));
		 values.put(act.getResources().getString(R.string.tc_srvc_def_dur_mins), 
				 cursor.getInt(cursor.getColumnIndex(act.getResources().getString(R.string.tc_srvc_def_dur_mins))));
		 values.put(act.getResources().getString(R.string.tc_srvc_price), 
				 cursor.getDouble(cursor.getColumnIndex(act.getResources().getString(R.string.tc_srvc_price))));
		 
	  }
	
	if (cursor!=null)
		 cursor.close();
	
	return values;
	
	
}
	
	
	
 /**
  * Unlike listServiceStrings, an empty table yields an empty list. The note column is not fetched,
  * and each ContactEntry pairs the row id with its values.
  */
 public static ArrayList<ContactEntry> loadAllServices(Activity act, DatabaseHelper dba){
		
		ArrayList<ContactEntry> res_list = new ArrayList<ContactEntry>();
		
		String tbl_name = act.getResources().getString(R.string.db_tbl_service);
		String[] cols = {act.getResources().getString(R.string.tc_id),
				 		 act.getResources().getString(R.string.tc_srvc_name),
				 		 act.getResources().getString(R.string.tc_srvc_is_default),
				 		 act.getResources().getString(R.string.tc_srvc_enabled),
						 act.getResources().getString(R.string.tc_srvc_price),
						 act.getResources().getString(R.string.tc_srvc_def_dur_mins) };
		String order_by = act.getResources().getString(R.string.tc_srvc_name) + " COLLATE NOCASE";
		
		Cursor c =  dba.getWritableDatabase().query(tbl_name,  
				cols, null,	null,	null, null,  order_by,null);
			
		int j=0; 
		ContentValues values;
		long rid;
		if (c != null && c.moveToFirst()   ){
				
			do { 
				 rid = c.getLong(c.getColumnIndex(act.getResources().getString(R.string.tc_id)));
				 values = new ContentValues();
				 
				 values.put(act.getResources().getString(R.string.tc_srvc_name), 
					 c.getString(c.getColumnIndex(act.getResources().getString(R.string.tc_srvc_name))));
				 values.put(act.getResources().getString(R.string.tc_srvc_is_default), 
					 c.getInt(c.getColumnIndex(act.getResources().getString(R.string.tc_srvc_is_default))));
				 values.put(act.getResources().getString(R.string.tc_srvc_enabled), 
					 c.getInt(c.getColumnIndex(act.getResources().getString(R.string.tc_srvc_enabled))));
				 values.put(act.getResources().getString(R.string.tc_srvc_price),
					 c.getDouble(c.getColumnIndex(act.getResources().getString(R.string.tc_srvc_price)))); 
				 values.put(act.getResources().getString(R.string.tc_srvc_def_dur_mins),
					 c.getInt(c.getColumnIndex(act.getResources().getString(R.string.tc_srvc_def_dur_mins))));
		
				 
				 ContactEntry entry = new ContactEntry(rid,values);
				 
				 res_list.add(j++,entry); 
			
				} while (c.moveToNext());
			
			}// if
			
			 
			if (c!=null)
				c.close();
			
			return res_list;
 }
 
	
 
 

 public static long insertService(ContentValues values, Activity act, DatabaseHelper dba){
		
	long row_id = -1;
	String table_name =  act.getResources().getString(R.string.db_tbl_service);
		
	// insertOrThrow throws SQLException on failure instead of returning -1. On success the result
	// is the new row id.
	row_id = dba.getWritableDatabase().insertOrThrow(table_name, null, values);
	return row_id; 
}
 
 

 
/**
 * Each piece of data starts with lt+n+gt, and its payload is everything after the first '>'
 * character. The payload is base64-decoded, then parsed as Integer for fields 2 to 4 and Double
 * for field 5; pieces matching no tag are ignored. The given id is stored as the row id, so a
 * restored service keeps its backed-up id.
 */
public static void saveServiceFromStrings(Activity act, DatabaseHelper dba, long id, String[] data, 
		boolean update_db ){
	ContentValues values = new ContentValues();
	values.clear();
	String lt = act.getResources().getString(R.string.lt);
	 String gt = act.getResources().getString(R.string.gt);
 
	try{
		values.put(act.getResources().getString(R.string.tc_id), id );
		
		for (int j = 0; j<data.length; j++){
			
			if (data[j].startsWith(lt+0+gt)){
				values.put(act.getResources().getString(R.string.tc_srvc_name),
						BackupManager2.base64Decode(data[j].substring(data[j].indexOf(">")+1, data[j].length()) ));
			} else if (data[j].startsWith(lt + 1 + gt)){
				values.put(act.getResources().getString(R.string.tc_srvc_note),
						BackupManager2.base64Decode(data[j].substring(data[j].indexOf(">")+1, data[j].length()) ));
			} else if (data[j].startsWith(lt + 2 + gt)){
				values.put(act.getResources().getString(R.string.tc_srvc_is_default), new Integer(
						BackupManager2.base64Decode(data[j].substring(data[j].indexOf(">")+1, data[j].length()) )));
			} else if (data[j].startsWith(lt + 3 + gt)){
				values.put(act.getResources().getString(R.string.tc_srvc_enabled), new Integer (
						BackupManager2.base64Decode(data[j].substring(data[j].indexOf(">")+1, data[j].length()) )));
			} else if (data[j].startsWith(lt + 4 + gt)){
				values.put(act.getResources().getString(R.string.tc_srvc_def_dur_mins), new Integer (
						BackupManager2.base64Decode(data[j].substring(data[j].indexOf(">")+1, data[j].length()) )));
			} else if (data[j].startsWith(lt + 5 + gt)){	
				values.put(act.getResources().getString(R.string.tc_srvc_price), new Double (
						BackupManager2.base64Decode(data[j].substring(data[j].indexOf(">")+1, data[j].length()) )));
			}
		 }
		
	}catch(Exception ex){
		// Any decode or parse failure, such as a non-numeric duration, drops the whole record so
		// nothing is inserted. Failures inside insertService happen outside the try and reach the
		// caller.
		values = null;
	}
	
	if (values!=null)	
		insertService(values, act, dba);
}

 

public static boolean updateService(long rid, ContentValues values, Activity act, DatabaseHelper dba){
	
	 String table_name =  act.getResources().getString(R.string.db_tbl_service);
	 String wh_clause = "_id = ?";
	 String[] wh_args = {""+rid};
	 // Only the columns present in values change on the row with that _id. True is returned
	 // whether or not a row matched.
	 dba.getWritableDatabase().update(table_name,
								values, wh_clause, 	wh_args);
	
	
	 return true;
}
	 


}
