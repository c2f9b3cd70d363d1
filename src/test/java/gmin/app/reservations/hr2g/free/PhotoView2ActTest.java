/*
 * Writes a small file into the app's files folder and opens the photo viewer with its path in the
 * "ifp" extra. It lets 200 ms of posted work run, then checks the title, the image view's type and
 * that OK closes the screen.
 */
package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PhotoView2ActTest {

    /** Any image file opens with its name as title in a zoomable view; OK closes the viewer. */
    @Test
    public void showsTheFileAndCloses() throws Exception {
        File img = new File(RuntimeEnvironment.getApplication().getFilesDir(), "visit.jpg");
        // Four bytes are enough here: the test checks the title and the view type, not the image
        // content.
        Files.write(img.toPath(), new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9 });
        PhotoView2Act act = Robolectric.buildActivity(PhotoView2Act.class,
                new Intent().putExtra("ifp", img.getPath())).setup().get();
        // Advances the main looper clock by 200 ms, so delayed posts from setup run before the
        // checks.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));

        // The title is the bare file name, without its folder.
        assertEquals("visit.jpg", ((TextView) act.findViewById(R.id.title_tv)).getText().toString());
        assertTrue(act.findViewById(R.id.imageView1) instanceof ZoomImageView);
        act.findViewById(R.id.ok_btn).performClick();
        assertTrue(act.isFinishing());
    }
}
