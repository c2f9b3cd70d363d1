/*
 * Opens the template editor with "md" set to 1, types "Hi", inserts the date pattern and saves. It
 * expects the screen to finish and the stored config value to be "Hi", a space, then the date
 * pattern text.
 */
package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.backup.AppConfig;
import testutil.TestDb;

@RunWith(RobolectricTestRunner.class)
public class EditMessageTemplatesActTest {

    @Test
    public void anEditedTemplateIsStoredInTheConfig() {
        TestDb.seed();
        EditMessageTemplatesAct a = Robolectric.buildActivity(EditMessageTemplatesAct.class, new Intent().putExtra("md", 1)).setup().get();
        EditText text = a.findViewById(R.id.sms_text);
        text.setText("Hi");
        // The cursor is put after both characters, so the pattern is added at the end rather than
        // before the typed text.
        text.setSelection(2);
        a.findViewById(R.id.pattern_date_btn).performClick();
        a.findViewById(R.id.ok_btn).performClick();
        assertTrue(a.isFinishing());
        assertEquals("Hi " + a.getString(R.string.smsPattern_date),
                AppConfig.getConfigValue(a, a.getString(R.string.appCfg_msgExtTemplate)));
    }
}
