/*
 * Wraps the Play Services vision TextRecognizer behind the OcrEngine interface. The recognizer is
 * built in the constructor, but results reach the app only after setProcessor attaches a
 * TextBlockDetector. Frames travel from buildFrame, which packs NV21 camera bytes with id,
 * timestamp and rotation, into processFrame. checkAvailability and checkPlayServices report
 * problems to the user through a toast or a Play Services dialog. After release the recognizer
 * field is null, so the engine cannot be used again.
 */
package com.fenlerel.msdict.ocr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextRecognizer;
import com.fenlerel.msdict.viewer.R;

import java.nio.ByteBuffer;

public class GoogleOcrEngine implements OcrEngine {

    private TextRecognizer recognizer;

    GoogleOcrEngine(Context context) {
        recognizer = new TextRecognizer.Builder(context).build();
    }

    @Override
    public void processFrame(Object frame) {
        // frame must be a Frame such as buildFrame makes; any other object throws
        // ClassCastException.
        recognizer.receiveFrame((Frame)frame);
    }

    @Override
    public boolean checkAvailability(Activity activity) {
        // Check if the TextRecognizer is operational.
        boolean operational = recognizer.isOperational();
        if (!operational) {
            // Check for low storage. If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver only reads the last storage-low broadcast; a non-null
            // result means storage is currently low.
            boolean hasLowStorage = activity.registerReceiver(null, lowStorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(activity, R.string.low_storage_error, Toast.LENGTH_LONG).show();
            }
        }

        return operational;
    }

    @Override
    public Object buildFrame(ByteBuffer bytes, int width, int height, int id, long timestamp, int rotation) {
        return new Frame.Builder()
                .setImageData(bytes, width, height, ImageFormat.NV21)
                .setId(id)
                .setTimestampMillis(timestamp)
                .setRotation(rotation)
                .build();
    }

    @Override
    public void checkPlayServices(Activity activity) {
        // Check that Google Play Services is available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity.getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            // 9001 is the request code the dialog's resolution result is returned with.
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(activity, code, 9001);
            dlg.show();
        }
    }

    @Override
    public void release() {
        recognizer.release();
        recognizer = null;
    }

    @Override
    public void setProcessor(TextDetector detector) {
        // Only a TextBlockDetector is accepted; any other TextDetector subclass throws
        // ClassCastException.
        recognizer.setProcessor((TextBlockDetector)detector);
    }
}
