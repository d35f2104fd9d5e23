/*
 * Drives the app from the command line under Robolectric, with no camera. If the id system
 * property is set, it types that value into SetupActivity's ID field and saves it. It then starts
 * MainActivity and passes each comma-separated scan value to its scan callback as a Data Matrix
 * result. After waiting and draining the main looper, it prints the counter button text and the
 * scanner's status line.
 */
package org.valranor.mdlpscan;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The start (README): runs the app in Robolectric; hands the -Dscan codes to MainActivity (the camera's stand-in). */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() throws Exception {
        // Supplies empty media info for any data source, so the activity's sound player is
        // accepted instead of failing on a file Robolectric cannot play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        if (System.getProperty("id") != null) {
            SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
            ((EditText) setup.findViewById(R.id.editID)).setText(System.getProperty("id"));
            setup.findViewById(R.id.btnSave).performClick();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no scan property the default "" splits into one empty string, so one empty code
        // still reaches the callback.
        for (String code : System.getProperty("scan", "").split(",")) {
            main.callback.barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.DATA_MATRIX), null));
        }
        Thread.sleep(6000); // one round of the app's own 5-second send timer
        // Runs the tasks posted to the main looper during the sleep, so the texts printed below
        // include their updates.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("counter: " + ((Button) main.findViewById(R.id.btn_counter)).getText()
                + ", status: " + ((DecoratedBarcodeView) main.findViewById(R.id.scan_surface)).getStatusView().getText());
    }
}
