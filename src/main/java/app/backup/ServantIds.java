/*
 * Reads and writes the servant table through a DatabaseHelper. Table and column names all come
 * from string resources. Lookup methods turn cursor rows into ContentValues, often paired with the
 * row id in a ContactEntry, and the three map builders reuse getServantSummaries to key an icon,
 * const id or name by row id. For backup, exportServants writes each row as a text block with
 * numbered fields 0 to 9, each encoded separately, and insertServantFromStrings reads those same
 * numbered tags back into ContentValues before inserting. setDefaultServant clears the default
 * flag on every row before setting it on the chosen one.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;
import java.util.HashMap;

/* -------------------------------------------------------------------------------- */
public class ServantIds {
/* -------------------------------------------------------------------------------- */

  static public int[] permutation = 
    new int[]{-1,6,0,11,8,4,14,13,7,3,9,1,2,5,12,10};
  /** The same array as permutation, under the name the config seed uses. */
  static public int[] listPositions = permutation;

  /* ---------------------------------------------------------------------------- */
  static public boolean deleteAll(Activity activity, DatabaseHelper dbHelper) {

    String servant;
    servant = activity.getResources().getString(R.string.db_tbl_servant);
    // The null where clause and null arguments make the delete clear the whole table; the row
    // count it returns is compared with one to form the boolean result.
    return (dbHelper.getWritableDatabase().delete(servant, null, null) == 1);
  }

  /* ---------------------------------------------------------------------------- */
  static public ArrayList<String> exportServants(Context context, DatabaseHelper dbHelper) {

    // Each element of the returned list is the text of one servant row, in cursor order. When the
    // table has no rows, or the query gives no cursor, the method returns null instead of an empty
    // list.
    ArrayList<String> list = new ArrayList<String>();
    // Table and column names are read from string resources on every use, so the SQL built here
    // depends on those resource values matching the schema.
    String servant = context.getResources().getString(R.string.db_tbl_servant);

    // These resource strings are the markers of the backup format. Dr opens a row and is followed
    // by its id and Gt; Lt and NLt, each followed by a digit and Gt, wrap every numbered field;
    // NDr ends the row. insertServantFromStrings recognises fields by the same Lt and Gt
    // resources, so both sides must use one resource set.
    String sectionTag = context.getResources().getString(R.string.a2f);
    String Lt        = context.getResources().getString(R.string.lt);
    String NLt       = context.getResources().getString(R.string.nlt);
    String Gt        = context.getResources().getString(R.string.gt);
    String Dr        = context.getResources().getString(R.string.dr);
    String NDr       = context.getResources().getString(R.string.ndr);

    // (1) get list of servant ids ______________________________________________________
    String[] columns = 
      new String[]{context.getResources().getString(R.string.tc_id)};

    // Only the id column is read here. The full row for each id is fetched inside the loop with
    // getServantById, which costs one extra query per servant.
    Cursor cursor =
      dbHelper
        .getWritableDatabase()
        .query(servant, 
          columns, 
          null, 
          null, 
          null, 
          null, 
          null, 
          null);
    // end (1) ________________________________________________________________________

    int i = 0;
    Long id;
    // The section header is built once, before the loop, so only the first list element starts
    // with it; entry is reset to empty after each row is stored.
    String entry = 
      context.getResources().getString(R.string.ltt) + sectionTag
      + context.getResources().getString(R.string.nltt);

    // (2) write list of servant rows____________________________________________________
    if (cursor != null && cursor.moveToFirst()) {
      do {
        id = new Long(cursor.getLong(cursor
                              .getColumnIndex(context.getResources()
                              .getString(R.string.tc_id))));

        // Row header: Dr, the numeric id, then Gt. The id sits outside the numbered fields, and
        // insertServantFromStrings takes it as a separate argument rather than from a tag.
        entry += Dr + id + Gt;
 
        // Re-reads the whole row by id, which is the only source here of the phone book id,
        // telephone, email and note, since the first query selected only ids.
        ContentValues values = getServantById(id, context, dbHelper);

        ContactEntry cent = new ContactEntry(id, values);
        
        // Tag 0 holds the phone book id. Each value is turned into text by concatenating it with
        // an empty string before encoding, so 42 becomes the text 42 and a null value becomes the
        // text null.
        entry += Lt + "0" + Gt 
          + BackupManager2
              .base64Encode("" + cent.getValues()
                              .getAsInteger(context.getResources()
                                .getString(R.string.tc_servant_phonebook_id)))
          + NLt + "0" + Gt;

        // Tags 1 to 5 carry the text columns surname, name, telephone, email and note, in that
        // order. The digit in each tag is what insertServantFromStrings matches on, so a tag
        // number cannot change on one side only.
        entry += Lt + "1" + Gt 
          + BackupManager2
              .base64Encode("" + cent.getValues()
                              .getAsString(context.getResources()
                                .getString(R.string.tc_servant_surname))) 
          + NLt + "1" + Gt;

        entry += Lt + "2" + Gt 
          + BackupManager2
              .base64Encode("" + cent.getValues()
                              .getAsString(context.getResources()
                                .getString(R.string.tc_servant_name))) 
          + NLt + "2" + Gt; 

        entry += Lt + "3" + Gt 
          + BackupManager2
              .base64Encode("" + cent.getValues()
                              .getAsString(context.getResources()
                                .getString(R.string.tc_servant_tel_no))) 
          + NLt + "3" + Gt;  

        entry += Lt + "4" + Gt 
          + BackupManager2
              .base64Encode("" + cent.getValues()
                              .getAsString(context.getResources()
                                .getString(R.string.tc_servant_email))) 
          + NLt + "4" + Gt;

        entry += Lt + "5" + Gt 
          + BackupManager2
              .base64Encode("" + cent.getValues()
                              .getAsString(context.getResources()
                                .getString(R.string.tc_servant_note))) 
          + NLt + "5" + Gt;

        // Tags 6 to 9 carry the integer columns: is_default, available, const id and list
        // position. On import these are decoded and parsed back with new Integer.
        entry += Lt + "6" + Gt 
          + BackupManager2
              .base64Encode("" + cent.getValues()
                              .getAsInteger(context.getResources()
                                .getString(R.string.tc_servant_is_default)))
          + NLt + "6" + Gt;

        entry += Lt + "7" + Gt 
          + BackupManager2.base64Encode("" + cent.getValues()
                              .getAsInteger(context.getResources()
                                .getString(R.string.tc_servant_available)))
          + NLt + "7" + Gt;

        entry += Lt + "8" + Gt 
          + BackupManager2.base64Encode("" + cent.getValues()
                              .getAsInteger(context.getResources()
                                .getString(R.string.tc_servant_const_id))) 
          + NLt + "8" + Gt;

        entry += Lt + "9" + Gt 
          + BackupManager2.base64Encode("" + cent.getValues()
                              .getAsInteger(context.getResources()
                                .getString(R.string.tc_grp_list_position))) 
          + NLt + "9" + Gt;

        // NDr closes the row block opened by Dr above.
        entry += NDr;

        // Because i always equals the current list size, adding at index i appends.
        list.add(i, entry);
        i++;
        entry = "";
      } while (cursor.moveToNext());
    } else { list = null; }
   // end (2) __________________________________________________________________________

    if (cursor != null) { cursor.close(); }

    return list;
  }

  /* ---------------------------------------------------------------------------- */
  static public ContentValues getDefaultServant(Context context, DatabaseHelper dbHelper){

    // When no row is flagged as default, the method returns an empty ContentValues rather than
    // null, so that case shows up as an absent id key.
    ContentValues values = new ContentValues();

    String servant = context.getResources().getString(R.string.db_tbl_servant);

    String selection =  
      context.getResources().getString(R.string.tc_servant_is_default)
      + " = ?";

    String[] selectionArgs = 
      new String[]{"1"};

    Cursor cursor =
      dbHelper
        .getWritableDatabase()
        .query(servant, 
          new String[] {"*"}, 
          selection, 
          selectionArgs, 
          null, 
          null, 
          null, 
          null);

    // Only the first matching row is read. No order is given, so if more than one row has the flag
    // set, the database decides which one comes first. Phone book id, telephone, email, note and
    // list position are not copied.
    if (cursor != null && cursor.moveToFirst()){

      // get default servant
      values.put(context.getResources().getString(R.string.tc_id),
        cursor.getLong(cursor.getColumnIndex(
          context.getResources().getString(R.string.tc_id))));

      values.put(context.getResources().getString(R.string.tc_servant_surname),
        cursor.getString(cursor.getColumnIndex(
          context.getResources().getString(R.string.tc_servant_surname))));

      values.put(context.getResources().getString(R.string.tc_servant_name),
        cursor.getString(cursor.getColumnIndex(
          context.getResources().getString(R.string.tc_servant_name))));

      values.put(context.getResources().getString(R.string.tc_servant_is_default),
        cursor.getInt(cursor.getColumnIndex(
          context.getResources().getString(R.string.tc_servant_is_default))));

      values.put(context.getResources().getString(R.string.tc_servant_available),
        cursor.getInt(cursor.getColumnIndex(
          context.getResources().getString(R.string.tc_servant_available))));

      values.put(context.getResources().getString(R.string.tc_servant_const_id),
        cursor.getInt(cursor.getColumnIndex(
          context.getResources().getString(R.string.tc_servant_const_id))));

    }
    if (cursor != null) { cursor.close(); }
    return values;
  }

  /* ---------------------------------------------------------------------------- */
  static public int getServantIcon(Context context, int servant_const_id) {
    // Only the first constant is held in a local; every other SERVANT*_CONST_ID is read from
    // resources again at each comparison.
    int servant1 = context.getResources().getInteger(R.integer.SERVANT1_CONST_ID);

    // The chain compares the const id with the fifteen SERVANT*_CONST_ID integer resources in
    // order and picks the matching selector drawable; for example, a value equal to
    // SERVANT3_CONST_ID yields service3_selector. If two resources hold the same value, the
    // earlier one wins, and a value matching none of them falls back to service1_selector.
    int resourceId = servant_const_id == servant1                          ? R.drawable.service1_selector
      : servant_const_id == context.getResources()
                             .getInteger(R.integer.SERVANT2_CONST_ID)   ? R.drawable.service2_selector
      : servant_const_id == context.getResources()
                             .getInteger(R.integer.SERVANT3_CONST_ID)   ? R.drawable.service3_selector
      : servant_const_id == context.getResources()
                             .getInteger(R.integer.SERVANT4_CONST_ID)   ? R.drawable.service4_selector
      : servant_const_id == context.getResources()
                             .getInteger(R.integer.SERVANT5_CONST_ID)   ? R.drawable.service5_selector
      : servant_const_id == context.getResources()
                             .getInteger(R.integer.SERVANT6_CONST_ID)   ? R.drawable.service6_selector
      : servant_const_id == context.getResources()
                             .getInteger(R.integer.SERVANT7_CONST_ID)   ? R.drawable.service7_selector
      : servant_const_id == context.getResources()
                             .getInteger(R.integer.SERVANT8_CONST_ID)   ? R.drawable.service8_selector
      : servant_const_id == context.getResources()
                             .getInteger(R.integer.SERVANT9_CONST_ID)   ? R.drawable.service9_selector
      : servant_const_id == context.getResources()
                             .getInteger(R.integer.SERVANT10_CONST_ID)  ? R.drawable.service10_selector
      : servant_const_id == context.getResources()
                             .getInteger(R.integer.SERVANT11_CONST_ID)  ? R.drawable.service11_selector
      : servant_const_id == context.getResources()
                             .getInteger(R.integer.SERVANT12_CONST_ID)  ? R.drawable.service12_selector
      : servant_const_id == context.getResources()
                             .getInteger(R.integer.SERVANT13_CONST_ID)  ? R.drawable.service13_selector
      : servant_const_id == context.getResources()
                             .getInteger(R.integer.SERVANT14_CONST_ID)  ? R.drawable.service14_selector
      : servant_const_id == context.getResources()
                             .getInteger(R.integer.SERVANT15_CONST_ID)  ? R.drawable.service15_selector
      : /*default*/                                                        R.drawable.service1_selector;
    return resourceId;
  }
  
  /* ---------------------------------------------------------------------------- */
  static public HashMap<Long, Integer> getServantIconMap(Context context, DatabaseHelper dbHelper) {

    // Keys are row ids from getServantSummaries; values are drawable resource ids chosen by
    // getServantIcon.
    HashMap<Long, Integer> map = new HashMap<Long, Integer>(); 

    // getServantSummaries returns an empty list rather than null when there are no rows, so the
    // loop runs zero times and an empty map is returned.
    ArrayList<ContactEntry> servants = getServantSummaries(context, dbHelper);
    for (ContactEntry entry : servants) {
      // Each row contributes one entry keyed by its id; the const id read from the summary values
      // is unboxed and passed to getServantIcon.
      map.put(entry.getId(), new Integer(getServantIcon(context, 
        entry.getValues().getAsInteger(context.getResources().getString(R.string.tc_servant_const_id)).intValue())));
    }
    return map;
  }
  
  /* ---------------------------------------------------------------------------- */
  static public HashMap<Long, Integer> getServantConstIdMap(Context context, DatabaseHelper dbHelper) {

    // Same traversal as getServantIconMap, but it stores the const id itself instead of the icon
    // derived from it.
    HashMap<Long, Integer> map = new HashMap<Long, Integer>(); 

    ArrayList<ContactEntry> servants = getServantSummaries(context, dbHelper);
    for (ContactEntry entry : servants) {
      map.put(entry.getId(), 
        new Integer(entry.getValues().getAsInteger(context.getResources().getString(R.string.tc_servant_const_id)).intValue()));
    }
    return map;
  }
  
  /* ---------------------------------------------------------------------------- */
  static public HashMap<Long, String> getServantNameMap(Context context, DatabaseHelper dbHelper) {

    HashMap<Long, String> map = new HashMap<Long, String>(); 

    ArrayList<ContactEntry> servants = getServantSummaries(context, dbHelper);
    for (ContactEntry entry : servants) {
      // Surname and name are concatenated with no separator, so surname X and name Y give XY. A
      // null value appears as the text null, because that is how string concatenation renders
      // null.
      map.put(entry.getId(), 
        entry.getValues().getAsString(context.getResources().getString(R.string.tc_servant_surname))
        + entry.getValues().getAsString(context.getResources().getString(R.string.tc_servant_name)));
    }
    return map;
  }
  
  /* ---------------------------------------------------------------------------- */
  static public ContentValues getServantById(long id, Context context, DatabaseHelper dbHelper){

    // values stays null unless a row with this id is found, so null is how this method reports no
    // match. getDefaultServant reports the same case with an empty object instead.
    ContentValues values = null;
    String servant = context.getResources().getString(R.string.db_tbl_servant);

    String selection =  
      context.getResources().getString(R.string.tc_id) + " = ?";

    // The id is bound as a text selection argument rather than written into the SQL string.
    String[] selectionArgs = new String[]{"" + id};

    Cursor cursor =
      dbHelper
        .getWritableDatabase()
        .query(servant, 
          new String[] {"*"}, 
          selection, 
          selectionArgs, 
          null, 
          null, 
          null, 
          null);

    // The id itself is not put into the values, because callers already hold it. Each of the ten
    // columns exported as tags 0 to 9 is copied, read by its resource name.
    if (cursor != null && cursor.moveToFirst()){

      values = new ContentValues();

      values.put(context.getResources().getString(R.string.tc_servant_phonebook_id),
        cursor.getInt(cursor.getColumnIndex(
          context.getResources().getString(R.string.tc_servant_phonebook_id))));

      values.put(context.getResources().getString(R.string.tc_servant_surname),
        cursor.getString(cursor.getColumnIndex(
          context.getResources().getString(R.string.tc_servant_surname))));

      values.put(context.getResources().getString(R.string.tc_servant_name),
        cursor.getString(cursor.getColumnIndex(
          context.getResources().getString(R.string.tc_servant_name))));

      values.put(context.getResources().getString(R.string.tc_servant_tel_no),
        cursor.getString(cursor.getColumnIndex(
          context.getResources().getString(R.string.tc_servant_tel_no))));

      values.put(context.getResources().getString(R.string.tc_servant_email),
        cursor.getString(cursor.getColumnIndex(
          context.getResources().getString(R.string.tc_servant_email))));

      values.put(context.getResources().getString(R.string.tc_servant_note),
        cursor.getString(cursor.getColumnIndex(
          context.getResources().getString(R.string.tc_servant_note))));

      values.put(context.getResources().getString(R.string.tc_servant_is_default),
        cursor.getInt(cursor.getColumnIndex(
          context.getResources().getString(R.string.tc_servant_is_default))));

      values.put(context.getResources().getString(R.string.tc_servant_available),
        cursor.getInt(cursor.getColumnIndex(
          context.getResources().getString(R.string.tc_servant_available))));

      values.put(context.getResources().getString(R.string.tc_servant_const_id),
        cursor.getInt(cursor.getColumnIndex(
          context.getResources().getString(R.string.tc_servant_const_id))));

      values.put(context.getResources().getString(R.string.tc_grp_list_position),
        cursor.getInt(cursor.getColumnIndex(
          context.getResources().getString(R.string.tc_grp_list_position))));
    }
    if (cursor != null) { cursor.close(); }
    return values;
  }

  /* ---------------------------------------------------------------------------- */
  static public ArrayList<ContactEntry> getServantList(Activity activity, DatabaseHelper dbHelper) {

    // The list follows query order and is replaced by null when there are no rows.
    // getServantSummaries returns an empty list in the same case.
    ArrayList<ContactEntry> list = new ArrayList<ContactEntry>();

    String servant;
    servant = activity.getResources().getString(R.string.db_tbl_servant);

    String[] columns = 
      new String[]{"*"};

    // Rows are sorted by list position, then const id, then surname, then name. In SQLite a
    // COLLATE clause belongs to a single ordering term, so only the name comparison ignores case.
    String orderBy = 
      activity.getResources().getString(R.string.tc_grp_list_position)  + "," +
      activity.getResources().getString(R.string.tc_servant_const_id)   + "," +
      activity.getResources().getString(R.string.tc_servant_surname)    + "," +
      activity.getResources().getString(R.string.tc_servant_name)       + " COLLATE NOCASE";

    // Every column is selected, but the list position used for sorting is not copied into the
    // values below.
    Cursor cursor =
      dbHelper
        .getWritableDatabase()
        .query(servant, 
          columns, 
          null, 
          null, 
          null, 
          null, 
          orderBy, 
          null);

    int i = 0;
    Long id;

    if (cursor != null && cursor.moveToFirst()) {
      do {
        id = new Long(cursor.getLong(cursor
                              .getColumnIndex(activity.getResources()
                              .getString(R.string.tc_id))));

        ContentValues values = new ContentValues();

        values.put(activity.getResources().getString(R.string.tc_servant_phonebook_id),
          cursor.getInt(cursor.getColumnIndex(
            activity.getResources().getString(R.string.tc_servant_phonebook_id))));

        values.put(activity.getResources().getString(R.string.tc_servant_surname),
          cursor.getString(cursor.getColumnIndex(
            activity.getResources().getString(R.string.tc_servant_surname))));

        values.put(activity.getResources().getString(R.string.tc_servant_name),
          cursor.getString(cursor.getColumnIndex(
            activity.getResources().getString(R.string.tc_servant_name))));

        values.put(activity.getResources().getString(R.string.tc_servant_tel_no),
          cursor.getString(cursor.getColumnIndex(
            activity.getResources().getString(R.string.tc_servant_tel_no))));

        values.put(activity.getResources().getString(R.string.tc_servant_email),
          cursor.getString(cursor.getColumnIndex(
            activity.getResources().getString(R.string.tc_servant_email))));

        values.put(activity.getResources().getString(R.string.tc_servant_note),
          cursor.getString(cursor.getColumnIndex(
            activity.getResources().getString(R.string.tc_servant_note))));

        values.put(activity.getResources().getString(R.string.tc_servant_is_default),
          cursor.getInt(cursor.getColumnIndex(
            activity.getResources().getString(R.string.tc_servant_is_default))));

        values.put(activity.getResources().getString(R.string.tc_servant_available),
          cursor.getInt(cursor.getColumnIndex(
            activity.getResources().getString(R.string.tc_servant_available))));

        values.put(activity.getResources().getString(R.string.tc_servant_const_id),
          cursor.getInt(cursor.getColumnIndex(
            activity.getResources().getString(R.string.tc_servant_const_id))));


        // Each entry pairs the row id with its values; the id is kept outside the ContentValues.
        ContactEntry se = new ContactEntry(id, values);
        list.add(i, se);
        i++;

      } while (cursor.moveToNext());
    } else { list = null; }

    if (cursor != null) { cursor.close(); }

    return list;
  }

  /* ---------------------------------------------------------------------------- */
  static public ArrayList<ContactEntry> getServantSummaries(Context context, DatabaseHelper dbHelper) {

    // The list is returned even when empty, never null, which lets the three map builders iterate
    // over it without a null check.
    ArrayList<ContactEntry> list = new ArrayList<ContactEntry>();

    String servant = context.getResources().getString(R.string.db_tbl_servant);

    // Only six columns are selected. The values therefore carry surname, name, const id,
    // availability and list position, while the id is held in the ContactEntry.
    String[] columns = new String[]{
      context.getResources().getString(R.string.tc_id              ),
      context.getResources().getString(R.string.tc_servant_surname ),
      context.getResources().getString(R.string.tc_servant_name    ),
      context.getResources().getString(R.string.tc_servant_const_id),
      context.getResources().getString(R.string.tc_servant_available),
      context.getResources().getString(R.string.tc_grp_list_position)};

    // Same ordering as getServantList, so both methods return rows in matching order.
    String orderBy = 
      context.getResources().getString(R.string.tc_grp_list_position)  + "," +
      context.getResources().getString(R.string.tc_servant_const_id)   + "," +
      context.getResources().getString(R.string.tc_servant_surname)    + "," +
      context.getResources().getString(R.string.tc_servant_name)       + " COLLATE NOCASE";

    Cursor cursor =
      dbHelper
        .getWritableDatabase()
        .query(servant, 
          columns, 
          null, 
          null, 
          null, 
          null, 
          orderBy, 
          null);

    int i = 0;
    Long id;

    if (cursor != null && cursor.moveToFirst()) {
      do {
        id = new Long(cursor.getLong(cursor
                              .getColumnIndex(context.getResources()
                              .getString(R.string.tc_id))));

        ContentValues values = new ContentValues();

        values.put(context.getResources().getString(R.string.tc_servant_surname),
          cursor.getString(cursor.getColumnIndex(
            context.getResources().getString(R.string.tc_servant_surname))));

        values.put(context.getResources().getString(R.string.tc_servant_name),
          cursor.getString(cursor.getColumnIndex(
            context.getResources().getString(R.string.tc_servant_name))));

        values.put(context.getResources().getString(R.string.tc_servant_const_id),
          cursor.getInt(cursor.getColumnIndex(
            context.getResources().getString(R.string.tc_servant_const_id))));

        values.put(context.getResources().getString(R.string.tc_servant_available),
          cursor.getInt(cursor.getColumnIndex(
            context.getResources().getString(R.string.tc_servant_available))));

        values.put(context.getResources().getString(R.string.tc_grp_list_position),
          cursor.getInt(cursor.getColumnIndex(
            context.getResources().getString(R.string.tc_grp_list_position))));

        ContactEntry se = new ContactEntry(id, values);
        list.add(i, se);
        i++;

      } while (cursor.moveToNext());
    }

    if (cursor != null) { cursor.close(); }

    return list;
  }

  /* ---------------------------------------------------------------------------- */
  static public long insertServant(ContentValues values, Activity activity, DatabaseHelper dbHelper) {

    String servant;
    servant = activity.getResources().getString(R.string.db_tbl_servant);
    // insertOrThrow raises an SQLException on a failed insert instead of returning -1; on success
    // it returns the new row id.
    return dbHelper.getWritableDatabase().insertOrThrow(servant, null, values);
  }
  
  /* -------------------------------------------------------------------------- */
  static public void insertServantFromStrings(Activity activity, DatabaseHelper dbHelper, 
                                              long id, String[] ssas, boolean isUpdate) {

    ContentValues values = new ContentValues();    
    values.clear();

    // Each element of ssas is matched by a prefix of Lt, a digit and Gt. Its value is everything
    // after the first > character up to the end of the element, and that value is then decoded.
    String Lt = activity.getResources().getString(R.string.lt);
    String Gt = activity.getResources().getString(R.string.gt);

    try {

      // The id comes from the caller, not from the tagged strings, so the row is inserted under
      // whatever id the caller passes.
      values.put(activity.getResources().getString(R.string.tc_id), id);

      String field;
      // Elements without a recognised tag are ignored. If a tag appears twice, the later value is
      // kept, because put replaces the earlier one. For example, an element starting with Lt, 7
      // and Gt is decoded and parsed into the available column.
      for (int i = 0; i < ssas.length; i++){
        if (ssas[i].startsWith(Lt + "0" + Gt)) {
          field = activity.getResources().getString(R.string.tc_servant_phonebook_id);
          // Integer fields are parsed with new Integer, which throws NumberFormatException on text
          // that is not a decimal integer. The catch below then sets values to null, so no part of
          // that row is inserted.
          values.put(field, new Integer(BackupManager2
                              .base64Decode(ssas[i].substring(ssas[i].indexOf(">") + 1, ssas[i].length()))));
        }
        else if (ssas[i].startsWith(Lt + "1" + Gt)) {
          field = activity.getResources().getString(R.string.tc_servant_surname);
          values.put(field, BackupManager2
                              .base64Decode(ssas[i].substring(ssas[i].indexOf(">") + 1, ssas[i].length())));
        }
        else if (ssas[i].startsWith(Lt + "2" + Gt)) {
          field = activity.getResources().getString(R.string.tc_servant_name);
          values.put(field, BackupManager2
                              .base64Decode(ssas[i].substring(ssas[i].indexOf(">") + 1, ssas[i].length())));
        }
        else if (ssas[i].startsWith(Lt + "3" + Gt)) {
          field = activity.getResources().getString(R.string.tc_servant_tel_no);
          values.put(field, BackupManager2
                              .base64Decode(ssas[i].substring(ssas[i].indexOf(">") + 1, ssas[i].length())));
        }
        else if (ssas[i].startsWith(Lt + "4" + Gt)) {
          field = activity.getResources().getString(R.string.tc_servant_email);
          values.put(field, BackupManager2
                              .base64Decode(ssas[i].substring(ssas[i].indexOf(">") + 1, ssas[i].length())));
        }
        else if (ssas[i].startsWith(Lt + "5" + Gt)) {
          field = activity.getResources().getString(R.string.tc_servant_note);
          values.put(field, BackupManager2
                              .base64Decode(ssas[i].substring(ssas[i].indexOf(">") + 1, ssas[i].length())));
        }
        else if (ssas[i].startsWith(Lt + "6" + Gt)) {
          field = activity.getResources().getString(R.string.tc_servant_is_default);
          values.put(field, new Integer(BackupManager2.base64Decode(ssas[i].substring(
                                        ssas[i].indexOf(">") + 1, ssas[i].length()))));
        }
        else if (ssas[i].startsWith(Lt + "7" + Gt)) {
          field = activity.getResources().getString(R.string.tc_servant_available);
          values.put(field, new Integer(BackupManager2.base64Decode(ssas[i].substring(
                                        ssas[i].indexOf(">") + 1, ssas[i].length()))));
        }
        else if (ssas[i].startsWith(Lt + "8" + Gt)) {
          field = activity.getResources().getString(R.string.tc_servant_const_id);
          values.put(field, new Integer(BackupManager2.base64Decode(ssas[i].substring(
                                        ssas[i].indexOf(">") + 1, ssas[i].length()))));
        }
        else if (ssas[i].startsWith(Lt + "9" + Gt)) {
          field = activity.getResources().getString(R.string.tc_grp_list_position);
          values.put(field, new Integer(BackupManager2.base64Decode(ssas[i].substring(
                                        ssas[i].indexOf(">") + 1, ssas[i].length()))));
        }
      }

    } catch (Exception e) { values = null; }
    // end: values for cv now filled; cv may be used for insert next _____________________

    if (values != null) { 
      // The insert runs outside the try, so an SQLException from insertOrThrow reaches the caller.
      // A parse failure above, by contrast, ends the method silently with nothing inserted.
      insertServant(values, activity, dbHelper);
    }
  }

  /* ---------------------------------------------------------------------------- */
  static public void setDefaultServant(Context context, DatabaseHelper dbHelper, long id){

    // One ContentValues object serves both updates and is cleared between them, so the second
    // update does not also write is_default as 0.
    ContentValues values = new ContentValues();

    String servant = context.getResources().getString(R.string.db_tbl_servant);

    String[] selectionArgs = 
      new String[]{"" + id};

    // switch off is_default for all servants
    values.put(
      context.getResources().getString(R.string.tc_servant_is_default),
        new Integer(0));

    // This first update has no where clause, so it resets is_default on every row. It must run
    // before the second update, or it would clear the flag that update sets.
    dbHelper.getWritableDatabase().update(servant, 
                                          values, 
                                          null, 
                                          null);

    // set is_default and available for the selected servant
    values.clear();

    values.put(
      context.getResources().getString(R.string.tc_servant_is_default),
        new Integer(1));

    values.put(
      context.getResources().getString(R.string.tc_servant_available),
        new Integer(1));

    // The chosen row is also marked available. This where clause names _id literally, while other
    // queries take the id column name from the tc_id resource. If id matches no row, the first
    // update has still cleared every flag, leaving no default.
    dbHelper.getWritableDatabase().update(servant, 
                                          values, 
                                          "_id = ?", 
                                          selectionArgs);
  }

  /* ---------------------------------------------------------------------------- */
  static public boolean updateServant(long id, ContentValues values, Activity activity, DatabaseHelper dbHelper) {

    String servant;
    servant = activity.getResources().getString(R.string.db_tbl_servant);
    // The count of changed rows is not inspected. The method returns true whenever update returns
    // without throwing, including when no row has this id.
    dbHelper.getWritableDatabase().update(servant, 
                                          values, 
                                          "_id = ?", 
                                          new String[]{"" + id});
    return true;
  }

/* -------------------------------------------------------------------------------- */
}
/* -------------------------------------------------------------------------------- */
