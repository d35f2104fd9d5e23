/*
 * Scans DATA_MATRIX and EAN-13 barcodes continuously from a camera view, records each new text
 * once and queues it for upload. The decode callback fills a 10000-slot list of seen texts and a
 * 1000-slot send queue. A Timer task fires every five seconds. When a network is active, it runs
 * SendData in turn on each filled queue slot with the stored idDNS, which clears sent slots and
 * raises the sent count. Both paths share the codes array and the two-element counters array,
 * which a button shows as "unique / sent" and resets.
 */
package org.valranor.mdlpscan;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {

    private BeepManager beepManager;
    /**
     * Text of the previous accepted scan, used to drop repeats of the same code decoded frame
     * after frame.
     */
    private String lastText;
    /**
     * codes is the send queue and is cleared slot by slot after a successful send; unique holds
     * every distinct text in scan order, filled from index 0 without gaps.
     */
    private String[] codes, unique;
    private Button btnCounters;
    /**
     * Two-element array shared with SendData: slot 0 is the distinct count, slot 1 the number of
     * confirmed sends.
     */
    private int[] counters;

    private DecoratedBarcodeView barcodeView;
    private Timer timer;

    final BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // Drops results in other formats, without text, or equal to the last accepted text, so
            // the same EAN-13 seen on consecutive frames passes only once.
            if(result.getBarcodeFormat() != BarcodeFormat.DATA_MATRIX && result.getBarcodeFormat() != BarcodeFormat.EAN_13 || result.getText() == null || result.getText().equals(lastText))
                return;
            // lastText is set before the uniqueness check, so a repeat of an older code also
            // becomes the new last text.
            lastText = result.getText();
            // Linear search of all 10000 slots; a text seen earlier returns without beep or
            // queueing.
            for(int i = 0; i < 10000; i++){
                if(unique[i] != null && unique[i].equals(lastText)) return;
            }
            int i;
            // Stores into the first empty slot, and since slots fill in order its index plus one
            // is the distinct count, e.g. the third distinct code lands at index 2 and sets
            // counters[0] to 3. With all 10000 slots full the text is not stored but is still
            // beeped and queued.
            for(i = 0; i < 10000; i++) {
                if (unique[i] == null){
                    unique[i] = lastText;
                    counters[0] = i + 1;
                    runOnUiThread(() -> btnCounters.setText(String.format(Locale.ENGLISH,"%d / %d",counters[0],counters[1])));
                    break;
                }
            }
            barcodeView.setStatusText(lastText);
            beepManager.playBeepSoundAndVibrate();
            // first free slot in the send queue; the last slot is overwritten when full
            for(i = 0; (i < 999) && (codes[i] != null); i++);
            codes[i] = lastText;
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    /**
     * Asks for camera, internet and network-state permissions one at a time, all with request code
     * 1; the last two are asked only when no rationale should be shown.
     */
    public void createPermissions(){
        if (ContextCompat.checkSelfPermission(this.getApplicationContext(),
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);

        if (ContextCompat.checkSelfPermission(this.getApplicationContext(),
                Manifest.permission.INTERNET)
                != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.INTERNET))
            requestPermissions(new String[]{Manifest.permission.INTERNET}, 1);

        if (ContextCompat.checkSelfPermission(this.getApplicationContext(),
                Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_NETWORK_STATE))
            requestPermissions(new String[]{Manifest.permission.ACCESS_NETWORK_STATE}, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        createPermissions();

        setContentView(R.layout.activity_main);

        // The intent is built once and reused on every press of the setup button.
        Intent intent = new Intent(this, SetupActivity.class);
        Button btnSetup = findViewById(R.id.btn_setup);
        btnSetup.setOnClickListener(v -> {
            startActivity(intent);
        });
        btnCounters = findViewById(R.id.btn_counter);
        // Reset zeroes both counters and replaces the seen list, so earlier codes count as new
        // again; the send queue and lastText are left as they are.
        btnCounters.setOnClickListener(v -> {
            // 0 — уникальные коды, 1 — отправленные
            counters[0] = 0;
            counters[1] = 0;
            unique = new String[10000];
            btnCounters.setText(String.format(Locale.ENGLISH,"%d / %d",counters[0],counters[1]));
        });
        // The arrays are created before the timer starts and before decoding begins, since both
        // read them.
        counters = new int[]{0,0};
        codes = new String[1000];
        unique = new String[10000];
        timer = new Timer();
        // Runs at once and then every 5000 ms on the Timer's own thread until onDestroy cancels
        // it.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
                if(isConnected){
                    // Each filled slot gets its own blocking GET in index order; slots whose send
                    // fails stay filled and are retried on the next tick.
                    for(int i = 0; i < 1000; i++) {
                        if(codes[i] != null) {
                            // idDNS is read before each send, so a value saved in SetupActivity
                            // applies from the next request; it is an empty string if none is
                            // stored.
                            SharedPreferences sp = getSharedPreferences("mdlpSettings", MODE_PRIVATE);
                            String idDNS = sp.getString("idDNS", "");
                            new SendData(idDNS, codes, i, counters).run();
                        }
                    }
                }
                // The label is refreshed on every tick, connected or not, to show the sent counts
                // SendData raised.
                runOnUiThread(() -> btnCounters.setText(String.format(Locale.ENGLISH,"%d / %d",counters[0],counters[1])));
            }
        }, 0L, 5 * 1000);
        beepManager = new BeepManager(this);
        beepManager.setBeepEnabled(true);
        beepManager.setVibrateEnabled(true);
        barcodeView = findViewById(R.id.scan_surface);
        Collection<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13);
        // The decoder is limited to the same two formats the callback accepts.
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
        barcodeView.initializeFromIntent(getIntent());
        barcodeView.decodeContinuous(callback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera preview follows the activity lifecycle, resuming here and pausing in onPause.
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key events go to the scanner view first; only keys it does not handle reach the default
        // handling.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
