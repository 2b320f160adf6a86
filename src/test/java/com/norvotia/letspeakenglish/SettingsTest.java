/*
 * Checks the settings screen's downloaded-audio row against real files. The test seeds the audio
 * folder with two zero-filled files of 1000 and 500 bytes, opens settings from the drawer and
 * reads the size the row reports. It then takes the delete confirmation through three answers: No,
 * then Yes with the write permission denied, then Yes with it granted. Only the last answer may
 * remove the files, and the middle one must request the permission. size() polls because the
 * figure arrives from a background load, and delete() drives the row's button and the dialog it
 * opens.
 */
package com.norvotia.letspeakenglish;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvotia.letspeakenglish.fragment.SettingsFragment;
import com.norvotia.letspeakenglish.util.AppUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {
    /**
     * Resolved the same way the app's audio folder is (external files dir plus
     * AppUtils.audioFolder), so seeded files are the ones the settings row measures and deletes.
     */
    private final File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), AppUtils.audioFolder);

    private static void write(File file, int bytes) throws IOException {
        // mkdirs creates the audio folder on the first write; the content is all zero bytes
        // because only the length matters.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
    }

    /** The size the row shows once the background load has put it there. */
    private String size(String expected) throws InterruptedException {
        ListView list = activity.findViewById(R.id.lstList);
        String shown = null;
        View loading = activity.findViewById(R.id.txtLoading);
        // Polls at most 500 times with a 10 ms sleep each, about five seconds, until the subtitle
        // equals the expected text and the loading view is GONE. On timeout it returns whatever
        // was last seen, so the caller's assertEquals fails with the real value instead of
        // hanging.
        for (int i = 0; i < 500 && !(expected.equals(shown) && loading.getVisibility() == View.GONE); i++) {
            Thread.sleep(10);
            idle();
            View row = list.getChildAt(0);
            // The first row may not exist yet while the adapter is still empty, so a missing row
            // is kept as null rather than dereferenced.
            shown = row == null ? null : ((TextView) row.findViewById(R.id.txtSubtitle)).getText().toString();
        }
        return shown;
    }

    private void delete(int button) {
        ((ListView) activity.findViewById(R.id.lstList)).getChildAt(0).findViewById(R.id.btnAction).performClick();
        idle();
        // The latest alert dialog is the confirmation the row button has just opened; its message
        // is checked before either button is pressed.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to delete downloaded audios?", shadowOf(ask).getMessage().toString());
        ask.getButton(button).performClick();
        idle();
    }

    @Test
    public void showsTheFolderSizeAndDeleteEmptiesItOnlyAfterYes() throws Exception {
        write(new File(folder, "10n.mp3"), 1000);
        write(new File(folder, "7n.mp3"), 500);
        start(true);
        drawer(R.id.nav_settings);
        assertTrue(shown() instanceof SettingsFragment);
        assertEquals("Settings", title());
        // 1000 + 500 bytes = 1500, which the row shows as "1.5 kB".
        assertEquals("1.5 kB", size("1.5 kB"));
        assertEquals("Downloaded Audios", ((TextView) activity.findViewById(R.id.txtTitle)).getText().toString());

        delete(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, folder.list().length);
        assertEquals("1.5 kB", size("1.5 kB"));

        // With the permission denied, pressing Yes must end in a permission request and leave both
        // files and the shown size unchanged.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        delete(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertEquals("1.5 kB", size("1.5 kB"));
        assertEquals(2, folder.list().length);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        delete(DialogInterface.BUTTON_POSITIVE);
        // Once the permission is granted, Yes empties the folder and the row falls back to "0 B".
        assertEquals("0 B", size("0 B"));
        assertEquals(0, folder.list().length);
        assertFalse(new File(folder, "10n.mp3").exists());
    }
}
