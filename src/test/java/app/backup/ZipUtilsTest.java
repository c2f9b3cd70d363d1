/*
 * Round-trips files through ZipUtils inside the Robolectric application's files directory. Each
 * test writes small UTF-8 files under a source folder, zips the named entries into b.zip in that
 * folder, then unzips it through a file Uri into a new folder and checks what appears there. A
 * full unzip (mode 0) must return the files plus an info.dat that never existed in the source.
 * MODE_INFO_ONLY must write info.dat alone.
 */
package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilsTest {

    /**
     * Creates any missing parent folders first, so nested paths such as photos/p1.jpg can be
     * written; the mkdirs result is ignored because it is false when the folders already exist.
     * Returns f so a call can be used inline.
     */
    private static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** A backup zip holds the named sources and info.dat; unzipped, the folders come back. */
    @Test
    public void zipThenUnzipGivesTheFilesBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File src = new File(app.getFilesDir(), "src");
        write(new File(src, "data.txt"), "rows");
        write(new File(src, "photos/p1.jpg"), "jpeg");

        ZipUtils.zipFiles(src.getPath(), "b.zip", new String[]{"data.txt", "photos"});
        assertFalse(new File(src, "info.dat").exists());

        File out = new File(app.getFilesDir(), "out");
        // Mode 0 is the full unzip; the method reports success by returning true.
        assertTrue(ZipUtils.unzipFromUri(app, Uri.fromFile(new File(src, "b.zip")), out.getPath(), 0));
        assertEquals("rows", new String(Files.readAllBytes(new File(out, "data.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("jpeg", new String(Files.readAllBytes(new File(out, "photos/p1.jpg").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(out, "info.dat").exists());
    }

    /** In info-only mode nothing but info.dat is written. */
    @Test
    public void infoOnlyModeWritesOnlyInfo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File src = new File(app.getFilesDir(), "src2");
        write(new File(src, "data.txt"), "rows");
        // The folder names src2 and out2 are distinct from the first test's, so neither test sees
        // the other's files.
        ZipUtils.zipFiles(src.getPath(), "b.zip", new String[]{"data.txt"});

        File out = new File(app.getFilesDir(), "out2");
        assertTrue(ZipUtils.unzipFromUri(app, Uri.fromFile(new File(src, "b.zip")), out.getPath(), ZipUtils.MODE_INFO_ONLY));
        assertTrue(new File(out, "info.dat").exists());
        assertFalse(new File(out, "data.txt").exists());
    }
}
