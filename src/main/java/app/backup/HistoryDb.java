/*
 * Reads and writes rows of the history table through a DatabaseHelper, with the table name and
 * most column names looked up from string resources on each call. Single rows are inserted,
 * updated or deleted by id, and deleteEntry first clears dependent rows through HistoryServiceDb
 * and HistoryDao before removing the history row itself. listRecent and queryByRange turn matching
 * rows into ContactEntry or HistoryItem lists, filtered by a time cutoff or a time range.
 * exportHistory turns each row into a tagged, Base64-encoded text record by way of loadValues, and
 * importHistory parses such elements back into column values and stores them with insertEntry, so
 * the two must agree on which index means which column. The methods marked synchronized share the
 * class lock, while clearHistory, queryByRange, exportHistory and importHistory do not take it
 * themselves.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;
import java.util.Calendar;

import history.HistoryItem;

/**
 * Has only static methods and no fields, so each call passes in its own Context or Activity and
 * DatabaseHelper, and nothing is cached between calls.
 */
public class HistoryDb {



    /*
     * Sqlite query methods ___________________________
     */

    public static synchronized long insertEntry(ContentValues data,
                                                Context ctx,DatabaseHelper db){

        // Returns the new row id reported by SQLite. insertOrThrow throws an SQLException instead
        // of returning -1 when the row cannot be stored, for example when data carries an id that
        // already exists, so the caller sees the failure as an exception.
        String tblBase = ctx.getResources().getString(R.string.db_tbl_history);


        long result = db.getWritableDatabase().insertOrThrow(tblBase
                ,null
                ,data);


        return  result;
    }



    /**
     * Overwrites only the columns present in data for the row whose _id equals id; columns absent
     * from data keep their stored values. The count of changed rows is not checked, so the method
     * returns true even when no row has that id.
     */
    public static synchronized boolean updateEntry(long id, ContentValues data,
                                                   Activity act, DatabaseHelper db){
        String tblBase = act.getResources().getString(R.string.db_tbl_history);


        String where = "_id = ?";

        // The id is bound as a string argument to the placeholder rather than joined into the
        // where text.
        String idString = "" + id;

        String[] whereArgs = {idString};


        db.getWritableDatabase().update(tblBase
                ,data
                ,where
                ,whereArgs);

        return  true;
    }


    /**
     * Removes one history entry and the rows tied to it by the same id, in three separate deletes.
     * No transaction is opened here, so if a later delete fails the earlier ones stay done.
     */
    public static synchronized boolean deleteEntry(long historyEntryId, Activity act, DatabaseHelper db){
        String tblBase = act.getResources().getString(R.string.db_tbl_history);

        String where = "_id = ?";

        String id = "" + historyEntryId;

        String[] whereArgs = {id};

        // Delete dependent entries first
        HistoryServiceDb.deleteById(historyEntryId,act,db);

        // Both dependent deletes take the history entry id and run before the history row goes.
        HistoryDao.deleteHistoryById(historyEntryId,act,db);

        // Delete from db_tbl_history
        db.getWritableDatabase().delete(tblBase
                ,where
                ,whereArgs);

        // The result does not depend on how many rows any of the three deletes removed.
        return true;
    }

    /**
     * Empties the whole history table with one delete that has no where clause. The dependent rows
     * that deleteEntry clears by id are not touched here, and this method does not take the class
     * lock.
     */
    public static boolean clearHistory(Activity act, DatabaseHelper db){
        boolean result;
        String tblBase = act.getResources().getString(R.string.db_tbl_history);
        int del_result = db.getWritableDatabase().delete(tblBase,null,null);

        result = (del_result == 1);

        return result;
    }

    /**
     * Lists history rows timed after a cutoff chosen by the timeframe_days code, ordered by the
     * summed sort key below, as ContactEntry objects keyed by row id. event_filter can further
     * keep or drop rows by whether they have a reservation start.
     */
    public static synchronized ArrayList<ContactEntry> listRecent(
            Context ctx
            ,DatabaseHelper db
            ,int timeframe_days
            ,int event_filter){

        ArrayList<ContactEntry> result = new ArrayList<ContactEntry>();

        String tblBase = ctx.getResources().getString(R.string.db_tbl_history);


        // Every column is fetched because each value is copied into the entry below.
        String[] columns = {"*"};

        // A row passes when its reservation start or its due time is later than the cutoff, and
        // both placeholders get the same cutoff. The two comparisons are joined with SQLite's
        // bitwise |, which on their 0-or-1 results keeps a row when at least one side holds.
        String where =
                "("+ctx.getResources().getString(R.string.tc_hist_rsv_from_ts)+" > ? ) "
                        + "|  ( "+ctx.getResources().getString(R.string.tc_hist_td_due_ts)+" > ? )";

        // The cutoff starts at 23:59:00 today in the device's default time zone. Milliseconds keep
        // whatever the clock had, so two calls on the same day can differ by under a second.
        Calendar calToday = Calendar.getInstance();
        calToday.set(Calendar.SECOND,0);
        calToday.set(Calendar.HOUR_OF_DAY,23);
        calToday.set(Calendar.MINUTE,59);

        // Codes 1 to 5 each pick a lookback, and the code is not itself a day count. Code 3 on day
        // D gives D minus 7 days at 23:59:00, so only rows after that moment pass. Any other code
        // leaves the cutoff at the end of today, so only rows timed after 23:59 today match.
        switch(timeframe_days){
            case 1: {
                //Last day
                calToday.add(Calendar.DAY_OF_YEAR,-1);
                break;
            } case 2: {
                //Last 3 days
                calToday.add(Calendar.DAY_OF_YEAR,-3);
                break;
            } case 3: {
                //Last 7 days
                calToday.add(Calendar.DAY_OF_YEAR,-7);
                break;
            } case 4: {
                //Last 31 days
                calToday.add(Calendar.DAY_OF_YEAR,-31);
                break;
            } case 5: {
                // Everything: move the date back to 1970
                calToday.set(1970,1,1);
                break;
            } default: {
                break;
            }
        }

        // Both bound values are the same cutoff in epoch milliseconds, written as decimal strings.
        String where_value1 = ""+calToday.getTimeInMillis();
        String where_value2 = ""+calToday.getTimeInMillis();
        String[] whereArgs = {where_value1,where_value2};

        // Sorts by the sum of reservation start and due time, largest first. When one column holds
        // -1 the sum is the other value minus one, so an entry with start 5000 and due -1 sorts at
        // 4999, next to entries that only have a due time.
        String SORT_ORDER = ctx.getResources().getString(R.string
                .tc_hist_rsv_from_ts)+" + "+ctx.getResources().getString(R.string
                .tc_hist_td_due_ts)+" DESC";

        Cursor c = db.getWritableDatabase().query(
                tblBase  // The table to query
                ,columns // The columns to return
                ,where // The columns for the WHERE clause
                ,whereArgs // The values for the WHERE clause
                ,null // don't group the rows
                ,null // don't filter by row groups
                ,SORT_ORDER // The sort order
        );

        // Next insert position in result. It equals result.size() at each add, so add(trackId, e)
        // appends entries in cursor order.
        int trackId = 0;
        if (c != null&& c.moveToFirst()) {
            do {

                // The reservation start is read only for event_filter, and -1 marks an entry
                // without one. Filter values other than 1 and 2 keep every row.
                long c_rsv_time_start = c.getLong(
                        c.getColumnIndex(ctx.getResources().getString(R.string
                                .tc_hist_rsv_from_ts)));

                boolean append = true;

                // Filter 1 skips entries without a start time, filter 2 keeps only those
                if(event_filter == 1
                        && c_rsv_time_start == -1){
                    append = false;
                } else if(event_filter == 2
                        && c_rsv_time_start != -1){
                    append = false;
                }

                if (append) {
                    // Row id from the column named by tc_id. It becomes the ContactEntry key and
                    // is not copied into d.
                    Long id = new Long(c.getLong(c.getColumnIndex(ctx.getResources().getString(R
                            .string.tc_id))));


                    // Copies 24 columns, with the same names and read types as loadValues.
                    // getColumnIndex gives -1 for a name the table lacks, and reading index -1
                    // fails, so every resource name here must match a real column. NULL text
                    // columns come back from getString as null.
                    ContentValues d = new ContentValues();
                    d.put(ctx.getResources().getString(R.string.tc_hist_complete_ts),
                            c.getLong(c.getColumnIndex(ctx.getResources().getString(R.string
                                    .tc_hist_complete_ts))));
                    d.put(ctx.getResources().getString(R.string.tc_hist_title),
                            c.getString(c.getColumnIndex(ctx.getResources().getString(R.string
                                    .tc_hist_title))));
                    d.put(ctx.getResources().getString(R.string.tc_hist_td_due_ts),
                            c.getLong(c.getColumnIndex(ctx.getResources().getString(R.string
                                    .tc_hist_td_due_ts))));
                    d.put(ctx.getResources().getString(R.string.tc_hist_rsv_grp_name),
                            c.getString(c.getColumnIndex(ctx.getResources().getString(R.string
                                    .tc_hist_rsv_grp_name))));
                    d.put(ctx.getResources().getString(R.string.tc_hist_rsv_from_ts),
                            c.getLong(c.getColumnIndex(ctx.getResources().getString(R.string
                                    .tc_hist_rsv_from_ts))));
                    d.put(ctx.getResources().getString(R.string.tc_hist_rsv_to_ts),
                            c.getLong(c.getColumnIndex(ctx.getResources().getString(R.string
                                    .tc_hist_rsv_to_ts))));
                    d.put(ctx.getResources().getString(R.string.tc_hist_rsv_dur),
                            c.getString(c.getColumnIndex(ctx.getResources().getString(R.string
                                    .tc_hist_rsv_dur))));
                    d.put(ctx.getResources().getString(R.string.tc_hist_desc),
                            c.getString(c.getColumnIndex(ctx.getResources().getString(R.string
                                    .tc_hist_desc))));
                    d.put(ctx.getResources().getString(R.string.tc_hist_progress),
                            c.getString(c.getColumnIndex(ctx.getResources().getString(R.string
                                    .tc_hist_progress))));
                    d.put(ctx.getResources().getString(R.string.tc_hist_closing_comment),
                            c.getString(c.getColumnIndex(ctx.getResources().getString(R.string
                                    .tc_hist_closing_comment))));
                    d.put(ctx.getResources().getString(R.string.tc_hist_rsv_participants_text),
                            c.getString(c.getColumnIndex(ctx.getResources().getString(R.string
                                    .tc_hist_rsv_participants_text))));
                    d.put(ctx.getResources().getString(R.string.tc_hist_rsv_services_text),
                            c.getString(c.getColumnIndex(ctx.getResources().getString(R.string
                                    .tc_hist_rsv_services_text))));
                    // Payment amounts are read as doubles. exportHistory later writes them through
                    // getAsString, which gives the Double's decimal text.
                    d.put(ctx.getResources().getString(R.string.tc_hist_rsv_paymentTotal),
                            c.getDouble(c.getColumnIndex(ctx.getResources().getString(
                                    R.string.tc_hist_rsv_paymentTotal))));
                    d.put(ctx.getResources().getString(R.string.tc_hist_rsv_paymentDiscount),
                            c.getDouble(c.getColumnIndex(ctx.getResources().getString(
                                    R.string.tc_hist_rsv_paymentDiscount))));
                    d.put(ctx.getResources().getString(R.string.tc_hist_rsv_paymentAdvance),
                            c.getDouble(c.getColumnIndex(ctx.getResources().getString(
                                    R.string.tc_hist_rsv_paymentAdvance))));
                    d.put(ctx.getResources().getString(R.string.tc_hist_rsv_paymentDeposit),
                            c.getDouble(c.getColumnIndex(ctx.getResources().getString(
                                    R.string.tc_hist_rsv_paymentDeposit))));
                    d.put(ctx.getResources().getString(R.string.tc_hist_rsv_paymentUnit),
                            c.getString(c.getColumnIndex(ctx.getResources().getString(
                                    R.string.tc_hist_rsv_paymentUnit))));
                    d.put(ctx.getResources().getString(R.string.tc_hist_rsv_employee_text),
                            c.getString(c.getColumnIndex(ctx.getResources().getString(
                                    R.string.tc_hist_rsv_employee_text))));
                    d.put(ctx.getResources().getString(R.string.tc_hist_rsv_resource_text),
                            c.getString(c.getColumnIndex(ctx.getResources().getString(
                                    R.string.tc_hist_rsv_resource_text))));
                    d.put(ctx.getResources().getString(R.string.tc_hist_rsv_adults_cnt),
                            c.getInt(c.getColumnIndex(ctx.getResources().getString(
                                    R.string.tc_hist_rsv_adults_cnt))));
                    d.put(ctx.getResources().getString(R.string.tc_hist_rsv_children_cnt),
                            c.getInt(c.getColumnIndex(ctx.getResources().getString(
                                    R.string.tc_hist_rsv_children_cnt))));
                    d.put(ctx.getResources().getString(R.string.tc_hist_rsv_loc_lat),
                            c.getDouble(c.getColumnIndex(ctx.getResources().getString(
                                    R.string.tc_hist_rsv_loc_lat))));
                    d.put(ctx.getResources().getString(R.string.tc_hist_rsv_loc_lon),
                            c.getDouble(c.getColumnIndex(ctx.getResources().getString(
                                    R.string.tc_hist_rsv_loc_lon))));
                    d.put(ctx.getResources().getString(R.string.tc_hist_rsv_id),
                            c.getLong(c.getColumnIndex(ctx.getResources().getString(
                                    R.string.tc_hist_rsv_id))));


                    // The entry pairs the row id with the values copied for that row.
                    ContactEntry e = new ContactEntry(id, d);
                    result.add(trackId, e);
                    trackId++;
                }
            } while (c.moveToNext()); // Move to next db entry else break do-while
        }
        // The cursor is closed whenever one was returned, including when no row matched.
        if(c != null) {
            c.close();
        }

        return result;
    }

    /**
     * Loads one history row by id into a ContentValues holding the same 24 columns as listRecent,
     * without the id itself, or returns null when no row has that id. exportHistory calls this
     * once for each row it exports.
     */
    public static synchronized ContentValues loadValues(long entryId
            ,Context ctx
            ,DatabaseHelper db){
        ContentValues result = new ContentValues();

        String tbl = ctx.getResources().getString(R.string.db_tbl_history);

        String[] columns = {"*"};

        // The id column name here comes from the tc_id resource, while updateEntry and deleteEntry
        // write _id literally.
        String where = ctx.getResources().getString(R.string.tc_id)+" = ?";

        String whereValueEntryId = ""+entryId;
        String[] whereArgs = {whereValueEntryId};

        Cursor c = db.getWritableDatabase().query(
                tbl  // The table to query
                ,columns // The columns to return
                ,where // The columns for the WHERE clause
                ,whereArgs // The values for the WHERE clause
                ,null // don't group the rows
                ,null // don't filter by row groups
                ,null // The sort order
        );


        // Only the first row the cursor returns is copied.
        if(c != null && c.moveToFirst()){

            result.put(ctx.getResources().getString(R.string.tc_hist_complete_ts),
                    c.getLong(c.getColumnIndex(ctx.getResources().getString(R.string
                            .tc_hist_complete_ts))));
            result.put(ctx.getResources().getString(R.string.tc_hist_title),
                    c.getString(c.getColumnIndex(ctx.getResources().getString(R.string
                            .tc_hist_title))));
            result.put(ctx.getResources().getString(R.string.tc_hist_td_due_ts),
                    c.getLong(c.getColumnIndex(ctx.getResources().getString(R.string
                            .tc_hist_td_due_ts))));
            result.put(ctx.getResources().getString(R.string.tc_hist_rsv_grp_name),
                    c.getString(c.getColumnIndex(ctx.getResources().getString(R.string
                            .tc_hist_rsv_grp_name))));
            result.put(ctx.getResources().getString(R.string.tc_hist_rsv_from_ts),
                    c.getLong(c.getColumnIndex(ctx.getResources().getString(R.string
                            .tc_hist_rsv_from_ts))));
            result.put(ctx.getResources().getString(R.string.tc_hist_rsv_to_ts),
                    c.getLong(c.getColumnIndex(ctx.getResources().getString(R.string
                            .tc_hist_rsv_to_ts))));
            result.put(ctx.getResources().getString(R.string.tc_hist_rsv_dur),
                    c.getString(c.getColumnIndex(ctx.getResources().getString(R.string
                            .tc_hist_rsv_dur))));
            result.put(ctx.getResources().getString(R.string.tc_hist_desc),
                    c.getString(c.getColumnIndex(ctx.getResources().getString(R.string
                            .tc_hist_desc))));
            result.put(ctx.getResources().getString(R.string.tc_hist_progress),
                    c.getString(c.getColumnIndex(ctx.getResources().getString(R.string
                            .tc_hist_progress))));
            result.put(ctx.getResources().getString(R.string.tc_hist_closing_comment),
                    c.getString(c.getColumnIndex(ctx.getResources().getString(R.string
                            .tc_hist_closing_comment))));
            result.put(ctx.getResources().getString(R.string.tc_hist_rsv_participants_text),
                    c.getString(c.getColumnIndex(ctx.getResources().getString(R.string
                            .tc_hist_rsv_participants_text))));
            result.put(ctx.getResources().getString(R.string.tc_hist_rsv_services_text),
                    c.getString(c.getColumnIndex(ctx.getResources().getString(R.string
                            .tc_hist_rsv_services_text))));
            result.put(ctx.getResources().getString(R.string.tc_hist_rsv_paymentTotal),
                    c.getDouble(c.getColumnIndex(ctx.getResources().getString(
                            R.string.tc_hist_rsv_paymentTotal))));
            result.put(ctx.getResources().getString(R.string.tc_hist_rsv_paymentDiscount),
                    c.getDouble(c.getColumnIndex(ctx.getResources().getString(
                            R.string.tc_hist_rsv_paymentDiscount))));
            result.put(ctx.getResources().getString(R.string.tc_hist_rsv_paymentAdvance),
                    c.getDouble(c.getColumnIndex(ctx.getResources().getString(
                            R.string.tc_hist_rsv_paymentAdvance))));
            result.put(ctx.getResources().getString(R.string.tc_hist_rsv_paymentDeposit),
                    c.getDouble(c.getColumnIndex(ctx.getResources().getString(
                            R.string.tc_hist_rsv_paymentDeposit))));
            result.put(ctx.getResources().getString(R.string.tc_hist_rsv_paymentUnit),
                    c.getString(c.getColumnIndex(ctx.getResources().getString(
                            R.string.tc_hist_rsv_paymentUnit))));
            result.put(ctx.getResources().getString(R.string.tc_hist_rsv_employee_text),
                    c.getString(c.getColumnIndex(ctx.getResources().getString(
                            R.string.tc_hist_rsv_employee_text))));

            result.put(ctx.getResources().getString(R.string.tc_hist_rsv_resource_text),
                    c.getString(c.getColumnIndex(ctx.getResources().getString(
                            R.string.tc_hist_rsv_resource_text))));

            result.put(ctx.getResources().getString(R.string.tc_hist_rsv_adults_cnt),
                    c.getInt(c.getColumnIndex(ctx.getResources().getString(
                            R.string.tc_hist_rsv_adults_cnt))));
            result.put(ctx.getResources().getString(R.string.tc_hist_rsv_children_cnt),
                    c.getInt(c.getColumnIndex(ctx.getResources().getString(
                            R.string.tc_hist_rsv_children_cnt))));
            result.put(ctx.getResources().getString(R.string.tc_hist_rsv_loc_lat),
                    c.getDouble(c.getColumnIndex(ctx.getResources().getString(
                            R.string.tc_hist_rsv_loc_lat))));
            result.put(ctx.getResources().getString(R.string.tc_hist_rsv_loc_lon),
                    c.getDouble(c.getColumnIndex(ctx.getResources().getString(
                            R.string.tc_hist_rsv_loc_lon))));
            result.put(ctx.getResources().getString(R.string.tc_hist_rsv_id),
                    c.getLong(c.getColumnIndex(ctx.getResources().getString(
                            R.string.tc_hist_rsv_id))));

        } else {
            // A missing row is signalled by null rather than by empty values, so callers must
            // check before reading keys.
            result = null;
        }
        if (c != null) {
            c.close();
        }

        return result;
    }

    /**
     * Returns one HistoryItem per row whose reservation start or due time lies strictly between
     * timeFrom and timeTo, ordered by the same summed key as listRecent. Both bounds are excluded:
     * with timeFrom 1000 and timeTo 2000, a row starting at exactly 1000 or 2000 is left out
     * unless its due time falls inside. This method does not take the class lock.
     */
    public static ArrayList<HistoryItem> queryByRange(Context context
            ,DatabaseHelper db
            ,long timeFrom
            ,long timeTo){

        ArrayList<HistoryItem> items = new ArrayList<HistoryItem>();

        String tbl = context.getString(R.string.db_tbl_history);

        // Fetches six named columns instead of the whole row. The loop below reads the id, the
        // start and the due time from them.
        String[] selectColumns = {"_id"
                ,context.getString(R.string
                .tc_hist_complete_ts)
                ,context.getString(R.string
                .tc_hist_rsv_id)
                ,context.getString(R.string.tc_hist_td_due_ts)
                ,context.getString(R.string.tc_hist_rsv_from_ts)
                ,context.getString(R.string.tc_hist_closing_comment)
        };

        // Each time column is tested against its own open interval, and the two tests are joined
        // by SQLite's bitwise |, so a row matches when either its start or its due time lies
        // inside the range.
        String historyEntryWhereClause =
                "  ("+context.getString(R.string.tc_hist_rsv_from_ts)+" > ? "
                        +" AND "
                        +""+context.getString(R.string.tc_hist_rsv_from_ts)+" < ? " +
                        " ) | ( "
                        +""+context.getString(R.string.tc_hist_td_due_ts)+" > ? "
                        +" AND "
                        +""+context.getString(R.string.tc_hist_td_due_ts)+" < ? "
                        + " )";

        // The arguments follow placeholder order: lower and upper bound for the start column, then
        // the same pair for the due column.
        String[] whereArgs = {""+timeFrom
                ,""+timeTo
                ,""+timeFrom
                ,""+timeTo};


        String SORT_ORDER = context.getString(R.string.tc_hist_rsv_from_ts)+" + "+ context.getString(R.string.tc_hist_td_due_ts)+" DESC";

        Cursor c = db.getWritableDatabase().query(
                tbl  // The table to query
                ,selectColumns // The columns to return
                ,historyEntryWhereClause // The columns for the WHERE clause
                ,whereArgs // The values for the WHERE clause
                ,null // don't group the rows
                ,null // don't filter by row groups
                ,SORT_ORDER // The sort order
        );

        // Tracks the insert position so that items are appended in sort order, as in listRecent.
        int trackId = 0;

        if (c != null&& c.moveToFirst()) {
            do {

                Long id = new Long(c.getLong(c.getColumnIndex(context.getString(R.string.tc_id))));
                /*
                 * Reservation start if set, otherwise the due time
                 */

                boolean hasFrom = false;

                long valueFrom;


                // A start of -1 means none is set, so the due time stands in and hasFrom stays
                // false. For example, start -1 and due 1500 give an item at 1500 with hasFrom
                // false.
                long c_rsv_time_start = c.getLong(c.getColumnIndex(context.getString(R.string.tc_hist_rsv_from_ts)));

                if(c_rsv_time_start != -1L){
                    valueFrom = c.getLong(c.getColumnIndex(context.getString(R.string.tc_hist_rsv_from_ts)));
                    hasFrom = true;
                } else {
                    valueFrom = c.getLong(c.getColumnIndex(context.getString(R.string.tc_hist_td_due_ts)));
                }
                // The item gets the row id, the chosen timestamp and a flag saying whether that
                // timestamp is a reservation start.
                HistoryItem item = new HistoryItem(id.longValue(),valueFrom, hasFrom);

                items.add(trackId,item);
                trackId++;

            } while (c.moveToNext()); // Move to next db entry else break do-while
        }
        if(c != null) {
            c.close();
        }

        return items;
    }


    /**
     * Builds one text record per history row, in cursor order, for a backup. It returns null
     * rather than an empty list when no row exists. The full values of each row come from
     * loadValues, so each exported row costs one further query.
     */
    public static ArrayList<String> exportHistory(Context ctx, DatabaseHelper db){

        ArrayList<String> result = new ArrayList<String>();
        String tbl = ctx.getResources().getString(R.string.db_tbl_history);
        // exportFormat goes only into the header, which only the first record carries.
        String exportFormat = ctx.getResources().getString(R.string.a40f);



        // Only ids are queried here, and the values are loaded per id inside the loop.
        String[] columns = {ctx.getResources().getString(R.string.tc_id)};

        Cursor c = db.getReadableDatabase().query(
                tbl  // The table to query
                ,columns // The columns to return
                ,null // The columns for the WHERE clause
                ,null // The values for the WHERE clause
                ,null // don't group the rows
                ,null // don't filter by row groups
                ,null // The sort order
                ,null
        );

        // Record markers from string resources: lt and gt wrap an element's opening index tag, nlt
        // and gt its closing tag, dr and gt enclose the record's id at the start, and ndr ends the
        // record. importHistory looks for lt and gt, so changing these resources changes the
        // backup format on both sides.
        String lt = ctx.getResources().getString(R.string.lt);
        String nlt = ctx.getResources().getString(R.string.nlt);
        String gt = ctx.getResources().getString(R.string.gt);
        String dr = ctx.getResources().getString(R.string.dr);
        String ndr = ctx.getResources().getString(R.string.ndr);

        // Counts the records added. It equals result.size() at each add, so records are appended
        // in cursor order.
        int exportCount = 0;

        // The header only precedes the first entry
        String exportHeader = ctx.getResources().getString(R.string.ltt)
                + exportFormat
                + ctx.getResources().getString(R.string.nltt);

        // For a first row with id 42, the record is the header, then dr 42 gt, then the elements
        // with indexes 0 to 23, then ndr. Later records start directly with dr.
        if (c != null&& c.moveToFirst()) {
            do {
                Long id = c.getLong(c.getColumnIndex(ctx.getResources().getString(R.string.tc_id)));
                String entry = exportHeader;

                entry += dr+id+gt;

                // Reloads the row just listed, using its id.
                ContentValues data = loadValues(id, ctx, db);
                // A NULL text column is written as empty text, not as the word null.
                for (String key : data.keySet()) if (data.get(key) == null) data.put(key, "");
                ContactEntry e = new ContactEntry(id, data);


                /*
                Values are written in a fixed order, each one
                tagged with its index; importHistory reads them
                back by that index.
                 */

                int elIndex = 0;
                // Each value is written as lt + index + gt, then the Base64 text, then nlt + index
                // + gt. Example for index 3: lt 3 gt, the encoded group name, nlt 3 gt.
                entry += lt+""+elIndex+gt+BackupManager2.base64Encode(""+e.getValues().getAsLong
                        (ctx.getResources().getString(R.string.tc_hist_complete_ts)))+nlt+""+elIndex+gt;
                // elIndex is raised after every element, so the tags run from 0 to 23 with no
                // gaps. A column added anywhere except at the end would shift every later index
                // and break importHistory's index-to-column mapping.
                elIndex++;
                entry += lt+""+elIndex+gt+BackupManager2.base64Encode(""+e.getValues().getAsString
                        (ctx.getResources().getString(R.string.tc_hist_title)))+nlt+""+elIndex+gt;
                elIndex++;
                // Time values pass through getAsLong and string joining, so a due time of 1700 is
                // written as the Base64 of the text 1700.
                entry += lt+""+elIndex+gt+BackupManager2.base64Encode(""+e.getValues().getAsLong
                        (ctx.getResources().getString(R.string.tc_hist_td_due_ts)))+nlt+""+elIndex+gt;
                elIndex++;
                entry += lt+""+elIndex+gt+BackupManager2.base64Encode(""+e.getValues().getAsString
                        (ctx.getResources().getString(R.string.tc_hist_rsv_grp_name)))
                        +nlt+""+elIndex+gt;
                elIndex++;
                entry += lt+""+elIndex+gt+BackupManager2.base64Encode(""+e.getValues().getAsLong
                        (ctx.getResources().getString(R.string.tc_hist_rsv_from_ts)))+nlt+""+elIndex+gt;
                elIndex++;
                entry += lt+""+elIndex+gt+BackupManager2.base64Encode(""+e.getValues().getAsLong
                        (ctx.getResources().getString(R.string.tc_hist_rsv_to_ts)))+nlt+""+elIndex+gt;
                elIndex++;
                entry += lt+""+elIndex+gt+BackupManager2.base64Encode(""+e.getValues().getAsString
                        (ctx.getResources().getString(R.string.tc_hist_rsv_dur))
                )+nlt+""+elIndex+gt;
                elIndex++;
                entry += lt+""+elIndex+gt+BackupManager2.base64Encode(""+e.getValues().getAsString
                        (ctx.getResources().getString(R.string.tc_hist_desc)))+nlt+""+elIndex+gt;
                elIndex++;
                entry += lt+""+elIndex+gt+BackupManager2.base64Encode(""+e.getValues().getAsString
                        (ctx.getResources().getString(R.string.tc_hist_progress)))+nlt+""+elIndex+gt;
                elIndex++;
                entry += lt+""+elIndex+gt+BackupManager2.base64Encode(""+e.getValues().getAsString
                        (ctx.getResources().getString(R.string.tc_hist_closing_comment)))+nlt+""+elIndex+gt;
                elIndex++;
                entry += lt+""+elIndex+gt+BackupManager2.base64Encode(""+e.getValues().getAsString
                        (ctx.getResources().getString(R.string.tc_hist_rsv_participants_text)))+nlt+""+elIndex+gt;
                elIndex++;
                entry += lt+""+elIndex+gt+BackupManager2.base64Encode(""+e.getValues().getAsString
                        (ctx.getResources().getString(R.string.tc_hist_rsv_services_text)))+nlt+""+elIndex+gt;
                elIndex++;
                // Payment columns are read with getAsString, so a stored Double of 12.5 is written
                // as the text 12.5, which importHistory turns back into a number with
                // Double.valueOf.
                entry += lt+""+elIndex+gt+BackupManager2.base64Encode(""+e.getValues().getAsString
                        (ctx.getResources().getString(R.string.tc_hist_rsv_paymentTotal)))+nlt+""+elIndex+gt;
                elIndex++;
                entry += lt+""+elIndex+gt+BackupManager2.base64Encode(""+e.getValues().getAsString
                        (ctx.getResources().getString(R.string.tc_hist_rsv_paymentDiscount)))+nlt+""+elIndex+gt;
                elIndex++;
                entry += lt+""+elIndex+gt+BackupManager2.base64Encode(""+e.getValues().getAsString
                        (ctx.getResources().getString(R.string.tc_hist_rsv_paymentAdvance)))+nlt+""+elIndex+gt;
                elIndex++;
                entry += lt+""+elIndex+gt+BackupManager2.base64Encode(""+e.getValues().getAsString
                        (ctx.getResources().getString(R.string.tc_hist_rsv_paymentDeposit)))+nlt+""+elIndex+gt;
                elIndex++;
                entry += lt+""+elIndex+gt+BackupManager2.base64Encode(""+e.getValues().getAsString
                        (ctx.getResources().getString(R.string.tc_hist_rsv_paymentUnit)))+nlt+""+elIndex+gt;
                elIndex++;
                entry += lt+""+elIndex+gt+BackupManager2.base64Encode(""+e.getValues().getAsString
                        (ctx.getResources().getString(R.string.tc_hist_rsv_employee_text)))+nlt+""+elIndex+gt;
                elIndex++;
                entry += lt+""+elIndex+gt+BackupManager2.base64Encode(""+e.getValues().getAsString
                        (ctx.getResources().getString(R.string.tc_hist_rsv_resource_text)))+nlt+""+elIndex+gt;
                elIndex++;

                // Counts and coordinates are written as the decimal text of their Integer or
                // Double; for example 2 adults become the Base64 of the text 2.
                entry += lt+""+elIndex+gt+BackupManager2.base64Encode(""+e.getValues().getAsInteger
                        (ctx.getResources().getString(R.string.tc_hist_rsv_adults_cnt)))+nlt+""+elIndex+gt;
                elIndex++;
                entry += lt+""+elIndex+gt+BackupManager2.base64Encode(""+e.getValues().getAsInteger
                        (ctx.getResources().getString(R.string.tc_hist_rsv_children_cnt)))+nlt+""+elIndex+gt;
                elIndex++;
                entry += lt+""+elIndex+gt+BackupManager2.base64Encode(""+e.getValues().getAsDouble
                        (ctx.getResources().getString(R.string.tc_hist_rsv_loc_lat)))+nlt+""+elIndex+gt;
                elIndex++;
                entry += lt+""+elIndex+gt+BackupManager2.base64Encode(""+e.getValues().getAsDouble
                        (ctx.getResources().getString(R.string.tc_hist_rsv_loc_lon)))+nlt+""+elIndex+gt;
                elIndex++;
                // Index 23, the reservation id, is the last element, and importHistory has one
                // branch for each index from 0 to 23.
                entry += lt+""+elIndex+gt+BackupManager2.base64Encode(""+e.getValues().getAsLong
                        (ctx.getResources().getString(R.string.tc_hist_rsv_id)))+nlt+""+elIndex+gt;
                elIndex++;


                // ndr closes the record after all 24 elements.
                entry += ndr;

                result.add(exportCount,entry);

                exportCount++;

                // After the first record the header is cleared, so only result.get(0) carries the
                // format text.
                exportHeader = "";

            } while (c.moveToNext());
        } else {
            // With no cursor, or no row, the method returns null rather than an empty list.
            result = null;
        }
        if (c != null) {
            c.close();
        }


        return result;
    }


    /**
     * Parses the elements of one exported record and inserts them as a history row under entryId.
     * Each element of content is expected to begin with an lt index gt tag, and elements whose tag
     * matches none of the 24 known indexes are ignored. A value that fails to decode or parse
     * drops the whole record without an error reaching the caller, but an exception from the
     * insert itself still propagates.
     */
    public static void importHistory(Activity act
            ,DatabaseHelper db,long entryId,String[] content){

        ContentValues result = new ContentValues();

        String valueEnd = "";

        String lt = act.getResources().getString(R.string.lt);
        String gt = act.getResources().getString(R.string.gt);

        String columnName;
        String value;

        try{

            String column_id = act.getResources().getString(R.string.tc_id);


            // The exported id is stored in the id column, so the row comes back under its old id.
            // If the table already holds that id, insertOrThrow throws outside the try.
            result.put(column_id,entryId);

            /*
            Each element is tagged with the index it was exported under.
             */
            for(String element : content){

                // Each branch tests the whole opening tag, number and gt together. lt plus the
                // number alone would also be a prefix of the tags for indexes 10 to 19.
                if(element.startsWith(lt+""+0+gt)){

                    columnName = act.getResources().getString(R.string.tc_hist_complete_ts);

                    // The value is everything after the first '>' in the element. This relies on
                    // that character ending the opening tag, and on the caller having already cut
                    // off the closing tag, since everything up to the end of the element is
                    // decoded.
                    valueEnd = element.substring(element.indexOf(">")+1
                            ,element.length());

                    value = BackupManager2.base64Decode(valueEnd);
                    // Long.parseLong throws on text that is not a whole number, such as an empty
                    // string. That sends control to the catch and drops the whole record.
                    result.put(columnName,Long.parseLong(value));

                } else if(element.startsWith(lt+""+1+gt)){

                    columnName = act.getResources().getString(R.string.tc_hist_title);

                    valueEnd = element.substring(element.indexOf(">")+1
                            ,element.length());

                    // Text columns keep the decoded string as it is, so an empty string stays
                    // empty and does not become NULL.
                    result.put(columnName,BackupManager2.base64Decode(valueEnd));

                } else if(element.startsWith(lt+""+2+gt)){

                    columnName = act.getResources().getString(R.string.tc_hist_td_due_ts);

                    valueEnd = element.substring(element.indexOf(">")+1
                            ,element.length());

                    value = BackupManager2.base64Decode(valueEnd);

                    result.put(columnName,Long.parseLong(value));

                } else if(element.startsWith(lt+""+3+gt)){

                    columnName = act.getResources().getString(R.string.tc_hist_rsv_grp_name);

                    valueEnd = element.substring(element.indexOf(">")+1
                            ,element.length());

                    result.put(columnName,BackupManager2.base64Decode(valueEnd));

                } else if(element.startsWith(lt+""+4+gt)){

                    columnName = act.getResources().getString(R.string.tc_hist_rsv_from_ts);

                    valueEnd = element.substring(element.indexOf(">")+1
                            ,element.length());

                    value = BackupManager2.base64Decode(valueEnd);

                    result.put(columnName,Long.parseLong(value));

                } else if(element.startsWith(lt+""+5+gt)){

                    columnName = act.getResources().getString(R.string.tc_hist_rsv_to_ts);

                    valueEnd = element.substring(element.indexOf(">")+1
                            ,element.length());

                    value = BackupManager2.base64Decode(valueEnd);

                    result.put(columnName,Long.parseLong(value));

                } else if(element.startsWith(lt+""+6+gt)){

                    columnName = act.getResources().getString(R.string.tc_hist_rsv_dur);

                    valueEnd = element.substring(element.indexOf(">")+1
                            ,element.length());

                    result.put(columnName,BackupManager2.base64Decode(valueEnd));

                } else if(element.startsWith(lt+""+7+gt)){

                    columnName = act.getResources().getString(R.string.tc_hist_desc);

                    valueEnd = element.substring(element.indexOf(">")+1
                            ,element.length());

                    result.put(columnName,BackupManager2.base64Decode(valueEnd));

                } else if(element.startsWith(lt+""+8+gt)){

                    columnName = act.getResources().getString(R.string.tc_hist_progress);

                    valueEnd = element.substring(element.indexOf(">")+1
                            ,element.length());

                    result.put(columnName,BackupManager2.base64Decode(valueEnd));

                } else if(element.startsWith(lt+""+9+gt)){

                    columnName = act.getResources().getString(R.string.tc_hist_closing_comment);

                    valueEnd = element.substring(element.indexOf(">")+1
                            ,element.length());

                    result.put(columnName,BackupManager2.base64Decode(valueEnd));

                } else if(element.startsWith(lt+""+10+gt)){

                    columnName = act.getResources().getString(R.string.tc_hist_rsv_participants_text);

                    valueEnd = element.substring(element.indexOf(">")+1
                            ,element.length());

                    result.put(columnName,BackupManager2.base64Decode(valueEnd));

                } else if(element.startsWith(lt+""+11+gt)){

                    columnName = act.getResources().getString(R.string.tc_hist_rsv_services_text);

                    valueEnd = element.substring(element.indexOf(">")+1
                            ,element.length());

                    result.put(columnName,BackupManager2.base64Decode(valueEnd));

                } else if(element.startsWith(lt+""+12+gt)){

                    columnName = act.getResources().getString(R.string.tc_hist_rsv_paymentTotal);

                    valueEnd = element.substring(element.indexOf(">")+1
                            ,element.length());

                    value = BackupManager2.base64Decode(valueEnd);
                    // Double.valueOf accepts decimal text such as 12.5, as written by the export.
                    // A malformed amount throws and drops the record.
                    result.put(columnName,Double.valueOf(value));

                } else if(element.startsWith(lt+""+13+gt)){

                    columnName = act.getResources().getString(R.string.tc_hist_rsv_paymentDiscount);

                    valueEnd = element.substring(element.indexOf(">")+1
                            ,element.length());

                    value = BackupManager2.base64Decode(valueEnd);
                    result.put(columnName,Double.valueOf(value));

                } else if(element.startsWith(lt+""+14+gt)){

                    columnName = act.getResources().getString(R.string.tc_hist_rsv_paymentAdvance);

                    valueEnd = element.substring(element.indexOf(">")+1
                            ,element.length());

                    value = BackupManager2.base64Decode(valueEnd);
                    result.put(columnName,Double.valueOf(value));

                } else if(element.startsWith(lt+""+15+gt)){

                    columnName = act.getResources().getString(R.string.tc_hist_rsv_paymentDeposit);

                    valueEnd = element.substring(element.indexOf(">")+1
                            ,element.length());

                    value = BackupManager2.base64Decode(valueEnd);
                    result.put(columnName,Double.valueOf(value));

                } else if(element.startsWith(lt+""+16+gt)){

                    columnName = act.getResources().getString(R.string.tc_hist_rsv_paymentUnit);

                    valueEnd = element.substring(element.indexOf(">")+1
                            ,element.length());

                    result.put(columnName,BackupManager2.base64Decode(valueEnd));

                } else if(element.startsWith(lt+""+17+gt)){

                    columnName = act.getResources().getString(R.string.tc_hist_rsv_employee_text);

                    valueEnd = element.substring(element.indexOf(">")+1
                            ,element.length());

                    result.put(columnName,BackupManager2.base64Decode(valueEnd));

                } else if(element.startsWith(lt+""+18+gt)){

                    columnName = act.getResources().getString(R.string.tc_hist_rsv_resource_text);

                    valueEnd = element.substring(element.indexOf(">")+1
                            ,element.length());

                    result.put(columnName,BackupManager2.base64Decode(valueEnd));

                } else if(element.startsWith(lt+""+19+gt)) {

                    columnName = act.getResources().getString(R.string.tc_hist_rsv_adults_cnt);

                    valueEnd = element.substring(element.indexOf(">")+1
                            ,element.length());

                    value = BackupManager2.base64Decode(valueEnd);
                    // Integer.valueOf throws for text outside the int range or for non-numeric
                    // text, which also drops the record.
                    result.put(columnName, Integer.valueOf(value));

                } else if(element.startsWith(lt+""+20+gt)){

                    columnName = act.getResources().getString(R.string.tc_hist_rsv_children_cnt);

                    valueEnd = element.substring(element.indexOf(">")+1
                            ,element.length());

                    value = BackupManager2.base64Decode(valueEnd);

                    result.put(columnName,Integer.valueOf(value));

                } else if(element.startsWith(lt+""+21+gt)){

                    columnName = act.getResources().getString(R.string.tc_hist_rsv_loc_lat);

                    valueEnd = element.substring(element.indexOf(">")+1
                            ,element.length());

                    value = BackupManager2.base64Decode(valueEnd);
                    result.put(columnName,Double.valueOf(value));

                } else if(element.startsWith(lt+""+22+gt)){

                    columnName = act.getResources().getString(R.string.tc_hist_rsv_loc_lon);

                    valueEnd = element.substring(element.indexOf(">")+1
                            ,element.length());

                    value = BackupManager2.base64Decode(valueEnd);
                    result.put(columnName,Double.valueOf(value));

                } else if(element.startsWith(lt+""+23+gt)){

                    columnName = act.getResources().getString(R.string.tc_hist_rsv_id);

                    // Index 23 is the last known tag. Higher indexes fall through every branch and
                    // are skipped without error.
                    valueEnd = element.substring(element.indexOf(">")+1,element.length());

                    value = BackupManager2.base64Decode(valueEnd);

                    result.put(columnName,Long.parseLong(value));

                }

            }

        } catch(Exception e){
            // Any exception during parsing discards all values gathered so far, so a record is
            // inserted either completely parsed or not at all.
            result = null;
        }

        if(result != null){
            // Columns whose elements never appeared are simply left out of the insert. The insert
            // runs through insertEntry, so it takes the class lock there.
            insertEntry(result,act,db);
        }
    }



}
