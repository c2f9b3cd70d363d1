package app.backup;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    public static int MODE_INFO_ONLY = 1;
    public static int MODE_NO_DIRS   = 2;

    /**
     * Adds a file, or a directory recursively, under base/name. An empty or null base puts the
     * entry at the archive root. A missing file or null f is skipped, and an IOException is logged
     * and passed on.
     */
    public static void addFileToZip(ZipOutputStream zos, File f, String base) throws IOException {
        try {
            if (f != null && f.exists()) {
                String entryName = (base == null || base.isEmpty()) ? f.getName() : (base + "/" + f.getName());
                if (f.isDirectory()) for (File f1 : f.listFiles()) addFileToZip(zos, f1, entryName);
                else {
                    byte[] data = new byte[1024];
                    int count;
                    // The input stream is not closed if putNextEntry or write throws.
                    FileInputStream fi = new FileInputStream(f);
                    zos.putNextEntry(new ZipEntry(entryName));
                    while ((count = fi.read(data)) > 0) zos.write(data, 0, count);
                    zos.closeEntry();
                    fi.close();
                }
            }
        } catch (IOException e) {
            Log.e("",e.getMessage());
            throw e;
        }
    }

    /**
     * Extracts the zip at the given uri into targetLocation. MODE_INFO_ONLY extracts only info.dat
     * and then returns. Directory entries are created as directories in every mode. Returns false
     * on any exception.
     */
    public static boolean unzipFromUri(Context context, Uri uri, String targetLocation, int mode) {
        byte[] buffer = new byte[16 * 1024];

        try {

            //create target location folder if not exist
            File f = new File(targetLocation);
            if(!f.exists()) {
                f.mkdirs();
            }

            InputStream zipInputStream = context.getContentResolver().openInputStream(uri);
            ZipInputStream zin = new ZipInputStream( zipInputStream);
            ZipEntry ze = zin.getNextEntry();


            String entryName = "";
            while (ze != null) {

                if (!ze.isDirectory()) {
                    entryName = ze.getName();

                    if (mode == MODE_INFO_ONLY) {
                        if (!entryName.equals("info.dat")) {
                            ze = zin.getNextEntry();
                            continue;
                        }
                    }

                    // Canonicalizing resolves ".." segments, so the prefix check below sees the
                    // real destination.
                    String path_init = new File(targetLocation + File.separator + entryName).getCanonicalPath();
                    // skip entries that would land outside the target folder
                    if (!path_init.startsWith(new File(targetLocation).getCanonicalPath() + File.separator)) {
                        ze = zin.getNextEntry();
                        continue;
                    }
                    // The split on "/" assumes the Unix separator, which holds on Android.
                    entryName = path_init.substring(path_init.lastIndexOf("/") + 1);
                    String path = path_init.substring(0, path_init.lastIndexOf("/"));
                    new File(path).mkdirs();

                    File file = new File(path, entryName);
                    file.createNewFile();

                    FileOutputStream fout = new FileOutputStream(file);
                    int len;
                    while ((len = zin.read(buffer)) > 0) {

                        fout.write(buffer, 0, len);
                    }

                    fout.close();
                }
                else {
                    // directory entry
                    File  d = new File(targetLocation + File.separator + ze.getName());
                    d.mkdir();
                }

                // The next entry is fetched before the info-only check, so entryName still names
                // the entry just written.
                ze = zin.getNextEntry();

                // in info-only mode, stop once the info entry has been extracted
                if (mode == MODE_INFO_ONLY) {
                    if (entryName.equals("info.dat")) {
                        try {

                            FileReader fileReader = new FileReader(new File(targetLocation + File.separator + entryName));
                            BufferedReader bufferedReader = new BufferedReader(fileReader);

                            // The file is read through to the end but its content is discarded.
                            // The method returns true even if this read fails.
                            while (bufferedReader.readLine() != null) {
                            }

                            bufferedReader.close();

                        } catch (IOException ex) {

                        }
                        return true;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Writes info.dat, a timestamp such as "20240131-0905" plus a newline, then stores each source
     * and info.dat uncompressed into the zip. All paths are relative to sourceDir. info.dat is
     * deleted after being added. Returns false when the archive could not be written.
     */
    public static boolean zipFiles(String sourceDir, String zipFileName, String[] sources) {
        try {
            Date date = new Date();
            String infoData = "";
            // The loop runs exactly once.
            for (int ii = 0; ii < 1; ii++) {
                infoData += String.format("%tY%tm%td-%tH%tM", date, date, date, date, date) + "\n";
            }

            FileOutputStream stream = new FileOutputStream(sourceDir + (File.separator + "info.dat"));
            stream.write(infoData.getBytes());
            stream.flush();
            stream.close();

            FileOutputStream fos = new FileOutputStream(sourceDir + File.separator + zipFileName);

            ZipOutputStream zos = new ZipOutputStream(fos);
            zos.setLevel(Deflater.NO_COMPRESSION);

            for (String col : sources) {
                File d = new File(sourceDir + (File.separator + col));
                addFileToZip(zos, d, "");
            }

            File f = new File(sourceDir + File.separator + "info.dat");
            addFileToZip(zos, f, "");

            f.delete();

            zos.flush();
            zos.close();

            fos.flush();
            fos.close();
            return true;
        } catch (Exception e) {
            Log.e("",e.getMessage());
        }
        return false;
    }
}
