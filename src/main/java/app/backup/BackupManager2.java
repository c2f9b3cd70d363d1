/*
 * Backs up and restores the app's data through one AES/CFB8-encrypted text file. createBackup asks
 * each data module for its records as text lines, writes them after a header line, and zips the
 * file with the photo and HTML folders. restoreBackup unzips an archive, decrypts the file line by
 * line and hands each record to a module chosen by its section tag. All of this runs inside one
 * database transaction, with sync triggers turned off while it runs. createCipher builds the
 * cipher for both directions from the same key and IV. The static writeFailed flag is shared
 * between writeLines and createBackup.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import reminder.ReminderScheduler;

public class BackupManager2 {

    public static int MODE_BACKUP = 1, MODE_RESTORE = 2;
    private static int defaultMode = 1;
    /**
     * Set by writeLines when any line fails to write and reset at the start of each createBackup,
     * so one failure anywhere in the write block makes the whole backup fail.
     */
    private static boolean writeFailed = false;
    /**
     * The header is the base64 form of a fixed marker followed by a newline; restoreBackup reads
     * this first line and discards it without checking it.
     */
    private static void writeHeader (CipherOutputStream bufWriter){
        try{ bufWriter.write((base64Encode("hrflb")+"\n").getBytes());}catch(Exception e){}
    }
    /**
     * Each non-null string becomes one newline-terminated line; null lists and null entries are
     * skipped rather than treated as errors.
     */
    private static void writeLines(CipherOutputStream bufWriter, ArrayList<String> lines){
        if(lines==null)return;
        for(String s:lines){
            if(s==null)continue;
            try{ bufWriter.write((s+"\n").getBytes());}catch(Exception e){ writeFailed = true; }
        }
    }
    /**
     * Decodes with NO_WRAP, the same flag base64Encode uses, so the two round-trip a single-line
     * string using the platform default charset.
     */
    public static String base64Decode(String line){
        return new String(Base64.decode(line.getBytes(), Base64.NO_WRAP));
    }
    /**
     * Fixed 16-byte IV passed to the cipher for both encryption and decryption, which is what lets
     * a later restore decrypt a file written by createBackup.
     */
    private static final byte[] iv = new byte[]{ 0x4A, (byte) 0xEF, 0x7B, (byte) 0xDF, (byte)0x93, 0x54, 0x5D, 0x47, 0x49, (byte)0xF7, 0x0C, (byte)0xF2, 0x6C, (byte)0xF8, (byte)0xDB, 0x3D };

    /**
     * Clears every module's stored data before records are re-inserted; it is called only for a
     * restore that is not in prepare mode.
     */
    private static void restoreModules(Activity act, DatabaseHelper db, boolean prepare){
        AppointmentDb.deleteAllAppointments(act, db);
        ContactHelper.deleteAll(act, db);
        ServantIds.deleteAll(act, db);
        CustomerPhotoDb.deleteAllPhotos(act, db);
        TodoTaskDb.deleteAllTodoTasks(act, db);
        ServiceTable.deleteAll(act, db);
        HistoryDb.clearHistory(act, db);
        HistoryServiceDb.deleteAll(act, db);
        HistoryDao.deleteAllHistory(act, db);
        TimelineStore.deleteAll(act, db);
    }
    private static void prepareRestore(Activity act, DatabaseHelper db, boolean prepare){
    }
    private static void finishRestore(Activity act, DatabaseHelper db){
    }
    /**
     * Returns the full path of the new archive, or null if the cipher cannot be opened, a write
     * fails or zipping fails.
     */
    public static String createBackup(String destDir, Context act, DatabaseHelper db, boolean shareBack){
        String zipName = "";
        String dbDataFileName = "", fileName = "";
        act.getResources();

        Calendar calendar = Calendar.getInstance();
        act.getSharedPreferences(act.getPackageName(), Context.MODE_PRIVATE);
        String fileSuffix = "";

        // The name is built from the current time as bcp- followed by a four-digit year, two-digit
        // month and day, a dash, then hour and minute, before the zip suffix is appended.
        fileSuffix = String.format(Locale.getDefault(), "bcp-%tY%tm%td-%tH%tM",calendar,calendar,calendar,calendar,calendar);
        zipName = fileSuffix + act.getString(R.string.text_bcp_zipFileSuffix);
        dbDataFileName = act.getString(R.string.text_bcp_DbDataFileName);

        fileName = destDir+ "/"+dbDataFileName;

        File dataFile = new File(fileName);
        // Removes the previous data file at the same path first, so nothing from an earlier run is
        // left behind.
        if (dataFile.exists())dataFile.delete();

        CipherOutputStream cipherOrNull=null;

        try{
            Cipher cipher = createCipher(act, Cipher.ENCRYPT_MODE);
            FileOutputStream fileOutStream = new FileOutputStream(fileName, false);
            cipherOrNull = new CipherOutputStream(fileOutStream,cipher);
        }catch (Exception e) {
            e.printStackTrace();
            // With no usable output stream nothing can be written, so the method gives up before
            // any file content exists.
            return null;
        }

        //Begin file writing.

        ArrayList<String> lines;
        writeFailed = false;
        // The header must come first because restore skips exactly one line before parsing
        // records.
        writeHeader(cipherOrNull);
        lines = CalendarRecords.loadRecords(act, db);
        writeLines(cipherOrNull, lines);

        lines = ServantIds.exportServants(act, db);
        writeLines(cipherOrNull, lines);

        lines = ContactHelper.serializeAll(act, db);
        writeLines(cipherOrNull, lines);

        lines = AppointmentDb.exportAppointments(act, db);
        writeLines(cipherOrNull, lines);

        lines = CustomerPhotoDb.getPhotoListStrings(act, db);
        writeLines(cipherOrNull, lines);

        lines = TodoTaskDb.exportTodoTasks(act, db);
        writeLines(cipherOrNull, lines);

        lines = ServiceTable.listServiceStrings(act, db);
        writeLines(cipherOrNull, lines);

        lines = HistoryDb.exportHistory(act, db);
        writeLines(cipherOrNull, lines);

        lines = HistoryServiceDb.exportAll(act, db);
        writeLines(cipherOrNull, lines);

        lines = HistoryDao.loadHistoryList(act, db);
        writeLines(cipherOrNull, lines);

        lines = TimelineStore.getAllAsStrings(act, db);
        writeLines(cipherOrNull, lines);
        //End write block.

        try{
            // Closing the stream also pushes out the cipher's final bytes; a failure here counts
            // as a write failure just like a failed line.
            cipherOrNull.flush();
            cipherOrNull.close();
        }catch (Exception e){
            writeFailed = true;
        }
        if(writeFailed){
            // A partial encrypted file is deleted so it can never be zipped into an archive.
            dataFile.delete();
            return null;
        }

        //Remove older backup archives, if any
        try{
            File f = new File(destDir);
            // Runs before the new archive is made, so only older archives with the zip suffix are
            // deleted; if list() returns null, the exception is caught and cleanup is skipped.
            for(String s:f.list()){
                if(s.endsWith(act.getString(R.string.text_bcp_zipFileSuffix)) && !s.endsWith(dbDataFileName)) ((new File(destDir+"/"+s))).delete();
            }
        }catch (Exception e){
        }

        // Packs the data file, the photo directory and the HTML folder; the plain data file is
        // then deleted whether or not zipping succeeded.
        boolean zipped = ZipUtils.zipFiles(destDir, zipName, new String[]{act.getString(R.string.text_bcp_DbDataFileName), act.getString(R.string.photo_dir), "HTML"});
        //Delete the temporary data file
        (new File(destDir+File.separator + act.getString(R.string.text_bcp_DbDataFileName))).delete();
        // A failed zip also removes any partly written archive before returning null.
        if(!zipped){
            (new File(destDir+File.separator + zipName)).delete();
            return null;
        }

        if(shareBack==true)
            new storage.FileAccessHelper().shareFile(act, destDir, zipName);

        return (destDir+File.separator + zipName);
    }
    /**
     * Returns null if any step throws, since the exception is only printed.
     */
    private static Cipher createCipher(Context act, int encr_decrypt_mode){
        String passkey = "";
        Cipher cipher=null;
        byte[] keyValue=null;
        keyValue = "BACKUP_KEY_PLACEHOLDER_32_BYTES!".getBytes();

        try {
            SharedPreferences sh = act.getSharedPreferences(act.getPackageName(), Context.MODE_PRIVATE);
            passkey = sh.getString(act.getString(R.string.appBackupPass_shPrefName),"");

            // A saved backup password replaces the leading bytes of the 32-byte default key, cut
            // at 32 bytes; for example, a 3-byte password replaces only bytes 0 to 2 and the other
            // 29 stay as they are. The key length stays 32, giving AES-256.
            if(passkey.isEmpty()==false){
                byte[] passArray = passkey.getBytes("UTF-8");
                System.arraycopy(passArray, 0, keyValue, 0, passArray.length>keyValue.length?keyValue.length : passArray.length);
            }

            SecretKeySpec key = new SecretKeySpec(keyValue, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            // Get a cipher object
            cipher = Cipher.getInstance("AES/CFB8/NoPadding");
            // Initialise it in the requested mode
            cipher.init(encr_decrypt_mode, key, ivSpec);

        }catch(Exception e){
            e.printStackTrace();
        }

        return cipher;
    }
    /**
     * Matches the section tag against resource strings and calls that module's import; a tag that
     * passed the a0f to a49f check but matches none of these is ignored without error.
     */
    private static void dispatchSection(Activity act, DatabaseHelper db, String tag, long rowId, String[] fieldArr, boolean prepareRestr){
        if(tag.equals(act.getResources().getString(R.string.a0f))){ CalendarRecords.importRecords(act, db, fieldArr); }
        else if(tag.equals(act.getResources().getString(R.string.a2f))){ ServantIds.insertServantFromStrings(act, db, rowId, fieldArr, prepareRestr);}
        else if(tag.equals(act.getResources().getString(R.string.a3f))){ ContactHelper.parseAndInsert(act, db, rowId, fieldArr, prepareRestr);}
        else if(tag.equals(act.getResources().getString(R.string.a15f))){ AppointmentDb.restoreAppointment(act, db, rowId, fieldArr, prepareRestr);}
        else if(tag.equals(act.getResources().getString(R.string.a16f))){ CustomerPhotoDb.savePhotoFromStrings(act, db, rowId, fieldArr, prepareRestr);}
        else if(tag.equals(act.getResources().getString(R.string.a17f))){ TodoTaskDb.importTodoTasks(act, db, rowId, fieldArr, prepareRestr);}
        else if(tag.equals(act.getResources().getString(R.string.a21f))){ ServiceTable.saveServiceFromStrings(act, db, rowId, fieldArr, prepareRestr);}
        else if(tag.equals(act.getResources().getString(R.string.a40f))){ HistoryDb.importHistory(act, db, rowId, fieldArr);}
        else if(tag.equals(act.getResources().getString(R.string.a42f))){ TimelineStore.restoreEntry(act, db, rowId, fieldArr);}
        else if(tag.equals(act.getResources().getString(R.string.a44f))){ HistoryServiceDb.parseAndInsert(act, db, rowId, fieldArr);}
        else if(tag.equals(act.getResources().getString(R.string.a45f))){ HistoryDao.saveHistoryValues(act, db, rowId, fieldArr);}
    }
    /**
     * In MODE_BACKUP the file is only decrypted and parsed to validate it: no tables are wiped and
     * no records are dispatched. Only MODE_RESTORE writes data.
     */
    public static boolean restoreBackup(boolean prepareRestr, int mode, Uri uri, Activity act, DatabaseHelper db){
        String externalPath = "";
        boolean error = false;
        BufferedReader bufReader = null;
        String bcpDir="";

        //Retrieve configuration
        ContentValues cv = AppConfig.readConfig(act);
        if(cv==null) return false;

        externalPath = cv.getAsString(act.getString(R.string.app_cfg_param_bcp_path));
        bcpDir=externalPath;

        boolean isUnzip = false;
        // A first pass extracts only info.dat, so an archive without it is rejected before the
        // full extraction.
        isUnzip = ZipUtils.unzipFromUri(act, uri, bcpDir, ZipUtils.MODE_INFO_ONLY);
        error = !(new File(bcpDir+File.separator+"info.dat")).exists();
        if(error)return false;
        isUnzip = ZipUtils.unzipFromUri(act, uri, bcpDir, ZipUtils.MODE_NO_DIRS);
        error = !isUnzip;
        if(error) return false;

        String dataFilePath = bcpDir +File.separator +act.getString(R.string.text_bcp_DbDataFileName);
        error = !(new File(dataFilePath)).exists();
        if(error) return false;

        // Sync triggers are turned off before any table is touched and turned back on afterward on
        // every path that follows, including a failed beginTransaction.
        SyncTriggers.setTriggersEnabled(act, db, 0);

        CipherInputStream cipherOrNull=null;
        FileInputStream fileInStream=null;

        try {
            // All deletes and inserts below are rolled back unless setTransactionSuccessful is
            // reached; endTransaction always runs in the finally block.
            db.getWritableDatabase().beginTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            SyncTriggers.setTriggersEnabled(act, db, 1);
            return false;
        }
        try {
            Cipher cipher = createCipher(act, Cipher.DECRYPT_MODE);
            fileInStream = new FileInputStream(dataFilePath);
            cipherOrNull = new CipherInputStream(fileInStream, cipher);
            bufReader = new BufferedReader(new InputStreamReader(cipherOrNull));

            // In prepare mode prepareRestore is called instead of wiping the tables.
            if((mode==MODE_RESTORE)&&(prepareRestr==true))prepareRestore(act, db, prepareRestr);
            else if((mode==MODE_RESTORE)&&(prepareRestr==false))restoreModules(act, db, prepareRestr);

            // Skip the header line
            bufReader.readLine();

            String line;
            String tabData = null, fieldData = "";
            String[] fieldArr;
            int p1, p2;
            while (true) {
                line = bufReader.readLine();
                if (line == null) {
                    break;
                }
                // A line without a <t> tag keeps the tag of the last tagged line, so its record is
                // filed under that section.
                if (line.startsWith("<t>")) {
                    tabData = line.substring(line.indexOf("<t>") + 3, line.indexOf("</t>"));
                    p1 = 0;
                    // Only tags of the form a0f through a49f are accepted. A missing closing </t>
                    // makes substring throw, and the outer catch marks the restore as failed.
                    for (p2 = 0; (p2 < 50); p2++) {
                        if (tabData.equals("a" + p2 + "f")) {
                            p1 = 1;
                            break;
                        }
                    }
                    // An unknown section tag aborts the restore
                    if (p1 == 0) {
                        error = true;
                        break;
                    }
                }
                // The row id lies between "<dr=" and the character just before "<f0>". For
                // example, "<t>a3f</t><dr=12><f0>x</f0>" gives "12", because the ">" before "<f0>"
                // is left out.
                p1 = line.indexOf("<dr=") + 4;
                p2 = line.indexOf("<f0>") - 1;
                String rowIdStr = line.substring(p1, p2);
                fieldData = line.substring(line.indexOf("<f0>"), line.length());
                Long rowId = null;
                try {
                    rowId = Long.parseLong(rowIdStr);
                }catch (Exception e){;}
                // A record without a valid row id aborts the restore
                if (rowId == null) {
                    error = true;
                    break;
                }
                // Splitting on closing tags leaves each field with its opening tag, so
                // "<f0>x</f0><f1>y</f1>" becomes ["<f0>x", "<f1>y"], and trailing empty parts are
                // dropped.
                Pattern pat = Pattern.compile("</t>|</f[0-9]+>|</dr>");
                fieldArr = pat.split(fieldData);
                for (String s : fieldArr) {
                }
                if (mode == MODE_RESTORE && (tabData!=null)&&(!tabData.equals(""))) {
                    String[] fArr= pat.split(fieldData);
                    dispatchSection(act, db, tabData, rowId, fArr, prepareRestr);
                }
            }//while
            if(error==false){
                // finishRestore runs only for a prepare-mode restore, and only if parsing finished
                // without an error.
                if((mode==MODE_RESTORE)&&(prepareRestr==true)) {
                    finishRestore(act, db);
                }
                db.getWritableDatabase().setTransactionSuccessful();
            }
        } catch (Exception e) {
            // Any exception from decryption, parsing or a module import marks the restore as
            // failed, so the transaction is rolled back.
            e.printStackTrace();
            error = true;
        }finally {
            db.getWritableDatabase().endTransaction();
            try {
                if(cipherOrNull!=null)cipherOrNull.close();
                if(fileInStream!=null)fileInStream.close();
            }catch (Exception e){;}
        }//end reading
        // Alarms are rebuilt even after a failed restore, so they match whatever data the
        // rolled-back or committed database now holds.
        try {
            ReminderScheduler scheduler = new ReminderScheduler();
            scheduler.refreshAlarms(act, db);
        }catch (Exception e){
            e.printStackTrace();
        }
        SyncTriggers.setTriggersEnabled(act, db, 1);
        // The upload timestamp is set 3000 ms past the current time.
        SyncTriggers.setUploadTimestamp(act, db, System.currentTimeMillis() + 3000);
        try {
            WebCalSyncHelper wcsHelper = new WebCalSyncHelper();
            wcsHelper.saveLastUpdate(act, System.currentTimeMillis(), 1);
            wcsHelper.saveLastUpdate(act, System.currentTimeMillis(), 2);
        }catch (Exception e){
            e.printStackTrace();
        }
        if(error==true)
            return false;

        // The extracted data file and info.dat are deleted only after a successful run; a failed
        // run leaves them in the backup directory.
        File fi = new File(dataFilePath);
        if(fi.exists())fi.delete();
        fi = new File(bcpDir+File.separator+"info.dat");
        if(fi.exists())fi.delete();

        // True only if the encrypted input stream was actually opened.
        if(cipherOrNull!=null)return true;
        return false;
    }

    /**
     * Encodes the string's default-charset bytes on one line with no line breaks, so the result
     * fits on a single backup line.
     */
    public static String base64Encode(String line){
        return Base64.encodeToString(line.getBytes(), Base64.NO_WRAP);
    }
}
