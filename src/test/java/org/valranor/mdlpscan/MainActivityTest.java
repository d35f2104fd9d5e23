package org.valranor.mdlpscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so a test can destroy the activity and check that sending stops.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Its text reads as two counts, "counted / sent", as the assertions below expect.
     */
    private Button counter;

    @Before
    public void start() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        activity = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        counter = activity.findViewById(R.id.btn_counter);
    }

    /**
     * Builds a ZXing Result with no raw bytes or result points, wrapped in a BarcodeResult with no
     * source image.
     */
    private void scan(String text, BarcodeFormat format) {
        activity.callback.barcodeResult(new BarcodeResult(new Result(text, null, null, format), null));
    }

    @Test
    public void startShowsScannerCounterAndSetup() {
        assertTrue(activity.findViewById(R.id.scan_surface) instanceof DecoratedBarcodeView);
        assertEquals("0 / 0", counter.getText().toString());
        assertTrue(activity.findViewById(R.id.btn_setup) instanceof Button);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // With a rationale flagged for CAMERA, createPermissions is expected to request it; only
        // the first permission of the last request is checked.
        activity.createPermissions();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void newDataMatrixAndEan13CodesAreCountedOnceWithBeep() {
        // A running vibration is used as the sign that a scan was accepted with a beep.
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        scan("0104601234567893", BarcodeFormat.DATA_MATRIX);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals("0104601234567893", ((DecoratedBarcodeView) activity.findViewById(R.id.scan_surface)).getStatusView().getText());
        // Advancing the main looper by one second lets the first vibration end, so the later
        // isVibrating check covers only the duplicate and QR scans.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        scan("0104601234567893", BarcodeFormat.DATA_MATRIX);
        scan("QR", BarcodeFormat.QR_CODE);
        assertFalse(shadowOf(vibrator).isVibrating());
        scan("4600000000008", BarcodeFormat.EAN_13);
        scan("0104601234567893", BarcodeFormat.DATA_MATRIX);
        // Trace: the first Data Matrix counts, its repeat and the QR code do not, EAN-13 is new,
        // and the last Data Matrix is a repeat, giving "2 / 0".
        assertEquals("2 / 0", counter.getText().toString());
    }

    @Test
    public void counterTapResetsCountsAndCountedCodes() {
        scan("A", BarcodeFormat.DATA_MATRIX);
        scan("B", BarcodeFormat.DATA_MATRIX);
        // The tap clears both counts and the set of counted codes, so scanning "A" again counts it
        // once more.
        counter.performClick();
        assertEquals("0 / 0", counter.getText().toString());
        scan("A", BarcodeFormat.DATA_MATRIX);
        assertEquals("1 / 0", counter.getText().toString());
    }

    @Test
    public void volumeKeysGoToTheScannerOthersToTheActivity() {
        // True means the volume keys are consumed; a false for other keys leaves them to default
        // handling.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null));
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, null));
    }

    @Test
    public void timerSendsQueuedCodesWithStoredIdAndKeepsRefusedOnes() throws Exception {
        String port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = String.valueOf(free.getLocalPort());
        }
        // Runs the stub as a single source file with the test JVM's own java launcher; the path is
        // relative to the working directory.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScanService.java", port)
                .redirectErrorStream(true).start();
        try {
            BufferedReader log = new BufferedReader(new InputStreamReader(server.getInputStream()));
            log.readLine();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", port);
            scan("01 A&B", BarcodeFormat.DATA_MATRIX);
            assertTrue(nextLine(log).startsWith("refused"));
            // Once the id is saved, a later send repeats the code, so the refused code must have
            // stayed queued.
            activity.getSharedPreferences("mdlpSettings", Context.MODE_PRIVATE).edit().putString("idDNS", "dev1").commit();
            assertEquals("dev1 sent 01 A&B (1 in all) app=mdlp", nextLine(log));
            // Polls up to 50 × 100 ms, idling the main looper each time, until the counter shows
            // the send.
            for (int i = 0; i < 50 && !counter.getText().toString().equals("1 / 1"); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("1 / 1", counter.getText().toString());
            scan("C", BarcodeFormat.DATA_MATRIX);
            // "C" is queued before destroy; the 6-second wait and an empty log show that nothing
            // more was sent.
            controller.destroy();
            Thread.sleep(6000);
            assertFalse(log.ready());
        } finally {
            server.destroy();
        }
    }

    private static String nextLine(BufferedReader log) throws Exception {
        for (int i = 0; i < 120 && !log.ready(); i++) Thread.sleep(100);
        assertTrue("no request within 12 s", log.ready());
        return log.readLine();
    }

    @Test
    public void setupShowsStoredOrNewRandomIdAndSavesTheEditedOne() {
        activity.findViewById(R.id.btn_setup).performClick();
        // Robolectric only records the started intent, so the test builds SetupActivity from it
        // itself.
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        EditText id = setup.findViewById(R.id.editID);
        // With no stored id, setup shows a new 10-character id of digits and lowercase letters and
        // stores it right away.
        assertTrue(id.getText().toString().matches("[0-9a-z]{10}"));
        assertEquals(id.getText().toString(), setup.getSharedPreferences("mdlpSettings", Context.MODE_PRIVATE).getString("idDNS", null));
        id.setText("dev1");
        setup.findViewById(R.id.btnSave).performClick();
        assertTrue(setup.isFinishing());
        // A fresh SetupActivity reads the saved id back from preferences.
        id = Robolectric.buildActivity(SetupActivity.class).setup().get().findViewById(R.id.editID);
        assertEquals("dev1", id.getText().toString());
    }

    @Test
    public void captureOpensWithItsScannerView() {
        Capture capture = Robolectric.buildActivity(Capture.class).setup().get();
        // Capture is expected to inflate the scanner view under the ZXing library's own view id.
        assertTrue(capture.findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner) instanceof DecoratedBarcodeView);
    }
}
