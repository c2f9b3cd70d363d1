/*
 * Tests a screen that measures and erases the map tile cache kept under osmdroid's base folder.
 * setUp points that folder into the app's cache directory and writes three tile files of 2048
 * bytes each, 6144 bytes in total. Building the activity starts ClearMapCacheService for the size,
 * and a click on the erase button starts it again. runService takes the next recorded start
 * request, runs the service by hand, then idles the main looper until the size view is visible
 * again. Only then can the tests read the size text and the button state.
 */
package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.config.Configuration;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DiskSpaceInfoActTest {

    /**
     * Leaf folder holding the three tile files, two levels below the tiles folder.
     */
    File tiles;

    @Before
    public void setUp() throws Exception {
        File base = new File(RuntimeEnvironment.getApplication().getCacheDir(), "osmdroid");
        // The erase test reads the tiles folder back through this same base path, so setting it
        // here ties the written tiles to what the screen measures.
        Configuration.getInstance().setOsmdroidBasePath(base);
        tiles = new File(base, "tiles/14/8800");
        tiles.mkdirs();
        // Three files of 2048 zero bytes make 6144 bytes, which is why the size test only expects
        // the text to start with "6".
        for (int i = 0; i < 3; i++) new FileOutputStream(new File(tiles, i + ".tile")).write(new byte[2048]);
    }

    /** Runs the service the screen last started and waits until the screen shows the size view again. */
    private void runService(DiskSpaceInfoAct act) throws Exception {
        // Robolectric records started services instead of running them; this takes the next
        // recorded request in start order.
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(ClearMapCacheService.class, intent).create().startCommand(0, 1);
        // Polls at most 100 times, 20 ms apart, about two seconds, idling the main looper so
        // results the service posts back reach the views; if the view never shows, the loop just
        // ends and the assertions fail.
        for (int i = 0; i < 100 && act.findViewById(R.id.tempBufferSize_tv).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void measuredSizeShowsBesideTheEraseLabel() throws Exception {
        DiskSpaceInfoAct act = Robolectric.buildActivity(DiskSpaceInfoAct.class).setup().get();
        runService(act);
        assertTrue(((TextView) act.findViewById(R.id.tempBufferSize_tv)).getText().toString().startsWith("6"));
        assertEquals(act.getString(R.string.text_Erase), ((TextView) act.findViewById(R.id.eraseBuffer_btn_label)).getText().toString());
    }

    @Test
    public void eraseEmptiesTheTileFolderAndReportsDone() throws Exception {
        DiskSpaceInfoAct act = Robolectric.buildActivity(DiskSpaceInfoAct.class).setup().get();
        // Discards the size request started during setup, so runService runs the erase request
        // queued by the click.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); // the size request
        act.findViewById(R.id.eraseBuffer_btn).performClick();
        runService(act);
        // Checks that the tiles folder is empty, so the 14/8800 subfolders must go as well as the
        // files.
        assertEquals(0, new File(Configuration.getInstance().getOsmdroidBasePath(), "tiles").list().length);
        assertEquals("0 B", ((TextView) act.findViewById(R.id.tempBufferSize_tv)).getText().toString());
        assertTrue(act.findViewById(R.id.eraseBuffer_btn).isEnabled());
    }
}
