package com.fenlerel.msdict.ocr;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.fenlerel.msdict.misc.DisplayUtils;
import com.fenlerel.msdict.ocr.ui.camera.CameraSource;
import com.fenlerel.msdict.ocr.ui.camera.CameraSourcePreview;
import com.fenlerel.msdict.ocr.ui.camera.GraphicOverlay;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity that detects words with the camera and lists them. Tapping a listed
 * word opens a search for it.
 */
public final class OcrCaptureActivity extends AppCompatActivity {

    private CameraSource cameraSource;
    private GraphicOverlay<TextGraphic> graphicOverlay;
    private CameraSourcePreview preview;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private ListView wordList;
    private Button clearButton;

    private CompoundButton detectToggle;
    private CompoundButton focusToggle;
    private CompoundButton flashToggle;

    private WordAdapter wordAdapter;
    /**
     * Static, so every new instance overwrites it in onCreate. It is used as the requested preview
     * width.
     */
    private static int screenWidth;

    private OcrEngine ocrEngine;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayUtils.setFullScreen(getWindow());
        DisplayUtils.setPortraitOrientation(this);

        setContentView(R.layout.ocr_capture);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        preview = findViewById(R.id.preview);
        graphicOverlay = findViewById(R.id.graphicOverlay);

        detectToggle = findViewById(R.id.checkDetect);
        focusToggle = findViewById(R.id.checkFocus);
        flashToggle = findViewById(R.id.checkFlash);
        clearButton = findViewById(R.id.buttonClear);

        wordList = findViewById(R.id.listDetectedWords);
        wordAdapter = new WordAdapter();
        wordList.setAdapter(wordAdapter);
        wordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the word back from the row's text view rather than from the adapter.
                TextView title = view.findViewById(R.id.textWordItem);
                String value = title.getText().toString();
                Intent intent = new Intent(OcrCaptureActivity.this, MainActivity.class);
                intent.setAction(Intent.ACTION_SEARCH);
                intent.putExtra(SearchManager.QUERY, value);
                startActivity(intent);
                // Finishes so that going back from the search does not return to the camera.
                finish();
            }
        });

        detectToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wordAdapter.clearWords();
            }
        });

        focusToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (cameraSource != null) {
                    cameraSource.setFocusMode(isChecked ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }
        });

        flashToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (cameraSource != null) {
                    // Reads the toggle itself rather than isChecked. Both hold the same value here
                    // because this listener belongs to flashToggle.
                    cameraSource.setFlashMode(flashToggle.isChecked() ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                }
            }
        });

        screenWidth = DisplayUtils.getScreenSize(this).x;

        // tap and pinch handling
        gestureDetector = new GestureDetector(this, new TapListener());
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Both detectors are called before combining, so a || cannot skip the gesture detector and
        // both see every event.
        boolean scaleHandled = scaleDetector.onTouchEvent(e);

        boolean gestureHandled = gestureDetector.onTouchEvent(e);

        return scaleHandled || gestureHandled || super.onTouchEvent(e);
    }

    /**
     * Creates the OCR engine and the camera source.
     */
    @SuppressLint("InlinedApi")
    private void startCamera(boolean autoFocus, boolean useFlash) {

        // Builds a new engine and camera source on every call, from onResume when permission is
        // held and from the permission result; the last ones are released first.
        if (cameraSource != null)
            cameraSource.release();
        ocrEngine = new GoogleOcrEngine(getApplicationContext());
        ocrEngine.setProcessor(new TextBlockDetector(graphicOverlay, wordAdapter));
        ocrEngine.checkAvailability(this);

        int w = screenWidth;
        // The preview strip is the full screen width and 100 dp high.
        int h = GraphicOverlay.dpToPx(this, 100);
        CameraSource.Builder builder = new CameraSource.Builder(getApplicationContext(), ocrEngine)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(w, h)
                .setRequestedFps(2.0f)
                .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .setFocusMode(autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null);

        cameraSource = builder.build();
    }

    /**
     * Checks the camera permission, then starts the camera preview if the camera source exists.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Runs before startCameraPreview so that a granted permission creates cameraSource in time
        // to start it. When permission has to be requested, cameraSource is still null here and
        // the preview is skipped.
        checkCameraPermission();
        startCameraPreview();
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (preview != null) {
            preview.stop();
        }
    }

    /**
     * Releases the camera preview.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (preview != null) {
            preview.release();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Lifts the portrait lock set in onCreate, but only for multi-pane layouts.
        if (DisplayUtils.isMultiPaneLayout(this))
            DisplayUtils.setUnspecifiedOrientation(this);
    }

    /**
     * Handles the result of the camera permission request. If it is granted the camera
     * source is created; if it was denied right after the request the settings dialog
     * is shown, otherwise the activity finishes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // 2 is the request code used in requestCameraPermission.
        if (requestCode != 2) {

            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result, from an interrupted request, counts as a denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            // Clears the timestamp so a later denial is not taken as an instant one.
            lastPermissionRequestTime = 0;
            // we have permission, so create the camerasource
            boolean autoFocus = getIntent().getBooleanExtra("AutoFocus", false);
            // Both extras default to false, while the onResume path always asks for auto focus and
            // no flash.
            boolean useFlash = getIntent().getBooleanExtra("UseFlash", false);
            startCamera(autoFocus, useFlash);
            return;
        }

        // An instant denial means the system did not show its prompt, so the app's settings dialog
        // is shown. A denial the user made in the prompt finishes the activity.
        if (wasPermissionRecentlyDenied()) {
            showPermissionDialog();
        } else {
            finish();
        }
    }


    /**
     * Always reports the tap as handled, so TapListener never falls back to the default handling.
     */
    private boolean handleTap(float x, float y) {
        return true;
    }

    private AlertDialog permissionDialog;

    private void buildPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.permission_camera_rationale_dialog));
        builder.setPositiveButton(R.string.button_settings,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package URI opens this app's own details page in Settings.
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });

        builder.setNegativeButton(R.string.button_close_camera, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });

        // Not cancelable, so the only ways out are Settings or closing the camera.
        builder.setCancelable(false);
        permissionDialog = builder.create();
    }

    @SuppressLint("MissingPermission")
    private void startCameraPreview() throws SecurityException {
        // ocrEngine is null until startCamera has run once. When Play Services is unavailable, an
        // error dialog is shown.
        if (ocrEngine != null) {
            ocrEngine.checkPlayServices(this);
        }

        if (cameraSource != null) {
            try {
                preview.start(cameraSource, graphicOverlay);

            } catch (IOException e) {
                // The failed source is released and nulled so later calls skip it until
                // startCamera builds a new one.
                Log.e("OcrCaptureActivity", "Unable to start camera source.", e);
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    private long lastPermissionRequestTime;
    /**
     * Once set, checkCameraPermission shows the dialog instead of requesting again. It is
     * recomputed on each denial.
     */
    private boolean deniedRecently;

    private void checkCameraPermission() {
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            startCamera(true, false);
        } else if (deniedRecently) {
            showPermissionDialog();
        } else {
            requestCameraPermission();
        }
    }

    // a denial that comes back within 600 ms means the system did not ask the user
    private boolean wasPermissionRecentlyDenied() {
        deniedRecently = false;
        long now = System.currentTimeMillis();
        long duration = now - lastPermissionRequestTime;
        // A value of 0 means no request is outstanding. For example, a denial 200 ms after the
        // request counts as recent, and one after 900 ms counts as the user's answer.
        if (lastPermissionRequestTime != 0 &&  duration < 1000 * 0.600) {
            deniedRecently = true;
        }
        return deniedRecently;
    }

    private void requestCameraPermission() {
        // request the camera permission and remember when it was requested

        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
        // The request is asynchronous, so this timestamp is set before the result can arrive.
        lastPermissionRequestTime = System.currentTimeMillis();

    }

    private void showPermissionDialog() {
        // Built once and reused. The isShowing check keeps repeated onResume calls from stacking
        // dialogs.
        if (permissionDialog == null) {
            buildPermissionDialog();
        }

        if (!permissionDialog.isShowing()) {
            permissionDialog.show();
        }
    }

    /**
     * Holds the detected words, unique regardless of case. onWordDetected may run off the UI
     * thread, so the list is changed only inside runOnUiThread.
     */
    private class WordAdapter extends BaseAdapter implements TextDetector.Listener {

        private List<String> words = new ArrayList<>();

        public void clearWords() {
            words.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return words.size();
        }

        @Override
        public Object getItem(int position) {
            return words.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.ocr_word_item, parent, false);
            }

            TextView title = convertView.findViewById(R.id.textWordItem);
            title.setText(words.get(position));
            return convertView;
        }

        @Override
        public void onWordDetected(final String word) {

            // The toggle's own listener does nothing. Its state is read here, on the calling
            // thread, for every word.
            if (!detectToggle.isChecked()) {
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Linear, case-insensitive duplicate check, so the first spelling seen is
                    // kept. toLowerCase uses the default locale.
                    boolean found = false;
                    for (String w : words) {
                        if (w.toLowerCase().equals(word.toLowerCase())) {
                            found = true;
                            break;
                        }
                    }

                    if (found)
                        return;
                    words.add(word);
                    notifyDataSetChanged();
                    // Scrolls to the word just appended.
                    wordList.smoothScrollToPosition(words.size() - 1);
                }
            });
        }
    }

    /**
     * A gesture listener that forwards tap gestures to {@link #handleTap(float, float)}.
     */
    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Responds to tap events by triggering a touch at the specified coordinates.
         *
         * @param e
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Raw screen coordinates, not view-relative ones.
            boolean handled = handleTap(e.getRawX(), e.getRawY());
            return handled || super.onSingleTapConfirmed(e);
        }
    }

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        /**
         * Responds to scaling events for a gesture in progress.
         * Reported by pointer motion.
         *
         * @param detector The detector reporting the event - use this to
         * retrieve extended info about event state.
         * @return Whether or not the detector should consider this event
         * as handled. If an event was not handled, the detector
         * will continue to accumulate movement until an event is
         * handled. This can be useful if an application, for example,
         * only wants to update scaling factors if the change is
         * greater than 0.01.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning false makes the detector keep accumulating, so at onScaleEnd the factor
            // covers the whole gesture.
            return false;
        }

        /**
         * Responds to the beginning of a scaling gesture. Reported by
         * new pointers going down.
         *
         * @param detector The detector reporting the event - use this to
         * retrieve extended info about event state.
         * @return Whether or not the detector should continue recognizing
         * this gesture. For example, if a gesture is beginning
         * with a focal point outside of a region where it makes
         * sense, onScaleBegin() may return false to ignore the
         * rest of the gesture.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        /**
         * Responds to the end of a scale gesture. Reported by existing
         * pointers going up.
         * <p>
         * Once a scale has ended, {@link ScaleGestureDetector#getFocusX()}
         * and {@link ScaleGestureDetector#getFocusY()} will return focal point
         * of the pointers remaining on the screen.
         *
         * @param detector The detector reporting the event - use this to
         * retrieve extended info about event state.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (cameraSource != null) {
                // Zoom is applied once per pinch, using the accumulated factor.
                cameraSource.doZoom(detector.getScaleFactor());
            }
        }
    }
}
