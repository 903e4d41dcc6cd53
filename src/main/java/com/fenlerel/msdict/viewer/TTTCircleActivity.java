/*
 * Shows a small pulsing circle near the top-left corner of the screen for five seconds. Tapping it
 * looks up the text passed in the "ttt-text" extra through DictionaryManager and closes the
 * activity. Otherwise a delayed runnable finishes it.
 */
package com.fenlerel.msdict.viewer;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.fenlerel.msdict.viewer.download.DictionaryManager;

public class TTTCircleActivity extends AppCompatActivity implements View.OnClickListener {
  private ImageView circleIcon;
  private String text;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.ttt_circle);
    circleIcon = findViewById(R.id.imageCircleIcon);
    if (circleIcon != null) {
      circleIcon.setOnClickListener(this);
    }

    if (getIntent().hasExtra("ttt-text")) {
      text = getIntent().getStringExtra("ttt-text");
    }

    RelativeLayout layout = findViewById(R.id.pulse_circle);
    // The layout's background must be an AnimationDrawable, or this cast throws
    // ClassCastException.
    AnimationDrawable drawable = (AnimationDrawable) layout.getBackground();
    drawable.start();

    setTitle(" ");

    // The no-argument Handler uses the current thread's looper, here the UI thread. After 5000 ms
    // it finishes the activity unless it is already finishing, and any exception from finish is
    // swallowed.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        if (!isFinishing()) {
          try {
            finish();
          } catch (Exception e) {
          }
        }
      }
    }, 5 * 1000);
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();

    View view = getWindow().getDecorView();
    WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
    // The window sits 10 px from the left at the top. Because the flags field is assigned rather
    // than OR'ed, FLAG_WATCH_OUTSIDE_TOUCH replaces every other flag.
    params.gravity = Gravity.TOP | Gravity.LEFT;
    params.x = 10;
    params.y = 0;
    params.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

    WindowManager wm = getWindowManager();
    wm.updateViewLayout(view, params);
  }

  @Override
  public void onClick(View v) {
    // With no text a tap does nothing, and the circle stays until the five-second timeout.
    if (v == circleIcon && !TextUtils.isEmpty(text)) {
      DictionaryManager dm = DictionaryManager.getInstance(this);
      dm.lookUp(this, text);
      finish();
    }
  }
}
