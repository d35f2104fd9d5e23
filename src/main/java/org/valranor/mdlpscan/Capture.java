/*
 * An empty subclass of the barcode library's CaptureActivity, adding no behavior.
 */
package org.valranor.mdlpscan;

import com.journeyapps.barcodescanner.CaptureActivity;

public class Capture extends CaptureActivity {
}
