/*
 * Scans barcodes continuously with a DecoratedBarcodeView. The first new, non-null text goes back
 * to the caller in the "barcode" extra with result code 663, and the screen then closes.
 * lastScannedText stops the same text from being handled twice, and the lifecycle methods clear
 * it. The scanner view is resumed and paused along with the activity.
 */
package com.weldalia.mykijunior.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.weldalia.mykijunior.LocaleHelper;
import com.weldalia.mykijunior.Preferences;
import com.weldalia.mykijunior.R;
import com.weldalia.mykijunior.Utils;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;
import java.util.Locale;

public class BarcodeScanActivity extends Activity {
    public static final String TAG = "BarcodeScanActivity";

    private String lastScannedText;
    private DecoratedBarcodeView barcodeView;
    private BarcodeCallback bcCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            String scannedText = result.getText();
            // Skips empty decodes and repeats of the text already handled, so a code held in view
            // is not delivered more than once.
            if(scannedText == null || scannedText.equals(lastScannedText)) return;

            lastScannedText = scannedText;
            Utils.Loge(TAG, "Scanned: " + lastScannedText);

            Intent barcodeResult = new Intent();
            barcodeResult.putExtra("barcode", lastScannedText);
            // The caller must check for result code 663, not RESULT_OK, to tell that a barcode
            // came back.
            setResult(663, barcodeResult);
            finish();
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_scan);

        barcodeView = findViewById(R.id.dbv);
        // An empty string clears the view's default status text.
        barcodeView.setStatusText("");
        barcodeView.decodeContinuous(bcCallback);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context with the locale from the "language" preference, falling back to the
        // device language, the same way the audio settings screen does.
        String language = Preferences.getString(newBase, "language", Locale.getDefault().getLanguage());
        if(!language.isEmpty()){
            super.attachBaseContext(LocaleHelper.wrap(newBase, language));
        }else{
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onResume() {
        // Clearing the last text lets the same code be delivered again after the screen comes back
        // into view.
        lastScannedText = null;
        if(barcodeView != null){
            Utils.Loge(TAG, "onResume");
            barcodeView.resume();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        lastScannedText = null;
        if(barcodeView != null){
            Utils.Loge(TAG, "Pausing barcodeScanner");
            barcodeView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Utils.Loge(TAG, "onDestroy :(");
        lastScannedText = null;
        if(barcodeView != null){
            barcodeView.pause();
        }
        super.onDestroy();
    }
}
