/*
 * Shows the licence agreement and, once it is accepted, forwards to the screen chosen from the
 * incoming intent's action. Acceptance is stored as an int under eula in this activity's private
 * preferences; when it is already set, onCreate goes straight to the spinner and launchMain, so
 * the screen only flashes. The checkbox enables the accept button, and a checked click records
 * acceptance and takes the same path. The activation and billing callbacks lead to
 * onRedeemChecked, which launches the main screen when billing reports activation and otherwise
 * shows a RedeemDialog whose dismissal without activation closes the activity.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlerel.msdict.activation.Activator;
import com.fenlerel.msdict.activation.BillingManager;
import com.fenlerel.msdict.activation.KeyChecker;
import com.fenlerel.msdict.activation.RedeemDialog;
import com.fenlerel.msdict.eula.Eula;
import com.fenlerel.msdict.ocr.OcrCaptureActivity;
import com.fenlerel.msdict.viewer.dialogs.RemoveAdsDialog;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;

public class EulaActivity extends ThemeActivity implements RedeemDialog.DismissListener, Activator.ActivationCallback,
        KeyChecker.ActivityProvider, BillingManager.Listener {
	private RelativeLayout activityLayout;
	private RelativeLayout publisherLayout;
	private TextView dictNameText;
	private TextView eulaTextDark;
	private TextView eulaText;
	private CheckBox acceptCheckBox;
	private Button acceptButton;
	private ImageView publisherImage;
	private ProgressDialog progressDialog;

	/**
	 * Key in getPreferences storage, so it is scoped to this activity class; 0 or absent means not
	 * accepted.
	 */
	private static final String EULA_KEY = "eula";

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getWindow().getDecorView().setBackgroundResource(android.R.color.white);
		setContentView(R.layout.activity_eula);
		activityLayout = (RelativeLayout) findViewById(R.id.activity_eula);
		dictNameText = (TextView) findViewById(R.id.textDictName);
		publisherLayout = (RelativeLayout) findViewById(R.id.relativeBy);
		publisherImage = (ImageView) findViewById(R.id.imagePublisher);
		eulaText = (TextView) findViewById(R.id.textEula);
		eulaTextDark = (TextView) findViewById(R.id.textEulaDark);
		acceptCheckBox = (CheckBox) findViewById(R.id.checkAccept);
		acceptButton = (Button) findViewById(R.id.buttonAccept);
		dictNameText.setText("the " + getString(R.string.app_full_name));
		setupEulaText();
		setupCheckBox();
		setupAcceptButton();
		// Portrait is locked only on first creation, without saved state, and only on single-pane
		// layouts.
		if (icicle == null && !isMultiPane()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Returning users never interact: the spinner appears and launchMain finishes this
		// activity.
		if (isEulaAccepted()) {
			showProgress();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listed brands get the theme-matched publisher image; any other brand hides the whole
		// publisher block.
		if (publisherImage != null) {
		    String brand = MSDictApp.getDictionaryBrand(this).toLowerCase();
		    switch (brand) {
		    case "catalana": case "collins": case "elsevier": case "houghtonmifflinharcourt":
		    case "lippincott": case "mcgrawhill": case "oxford":
		    case "vox": case "webster": case "wordnet": case "pons":
		        publisherImage.setImageResource(
		                ThemeActivity.isDarkTheme(this) ? 
		                        R.drawable.redesign_eula_dark :
		                        R.drawable.redesign_eula);
		        break;
		    default:
                publisherLayout.setVisibility(View.GONE);
            }
		}
		// Exactly one of the two EULA views is visible, matching setupEulaText, which filled only
		// the one for the current theme.
		eulaTextDark.setVisibility(ThemeActivity.isDarkTheme(this) ? View.VISIBLE : View.GONE);
		eulaText.setVisibility(eulaTextDark.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (publisherImage != null) {
		    // Frees the bitmap while hidden; onResume sets the image again for listed brands.
		    publisherImage.setImageBitmap(null);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Dismissing the spinner here keeps its window from outliving the finished activity.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	private int getEulaAccepted() {
        SharedPreferences shared = getPreferences(Context.MODE_PRIVATE);
		return shared.getInt(EULA_KEY, 0);
	}

	/**
	 * Picks the next screen from the launch action: LOCATE and VIEW copy the whole incoming intent
	 * so its data and extras pass through, MIC and CAM open speech or camera search, and any other
	 * action, including null, opens MainActivity. A freshly built intent gets the REMOVE_ADS
	 * action until the user has saved a remove-ads choice.
	 */
	private Intent createLaunchIntent() {
	    Class c = MainActivity.class;
	    Intent intent = null;
	    String action = getIntent().getAction();
	    if (action != null) {
            switch (action) {
                case "DICT":
                    c = MainActivity.class;
                    break;
                case "ACTION_LOCATE":
                    c = MainActivity.class;
                    break;
                case "com.fenlerel.msdict.intent.action.LOCATE":
                case Intent.ACTION_VIEW:
                    intent = new Intent(getIntent());
                    intent.setClass(this, MainActivity.class);
                    break;
                case "MIC":
                    c = SpeechSearchActivity.class;
                    break;
                case "CAM":
                    c = OcrCaptureActivity.class;
                    break;
                case "WIDGET":
                    c = MainActivity.class;
                    break;
            }
	    }
	    if (intent == null) {
            intent = new Intent(this, c);
            if (!RemoveAdsDialog.hasSavedChoice(this)) {
                intent.setAction("com.fenlerel.msdict.intent.action.REMOVE_ADS");
            }
	    }
	    return intent;
	}

	/**
	 * Disables accept so a second tap cannot launch again, then shows the spinner and launches at
	 * once.
	 */
	private void showProgress() {
	    acceptButton.setEnabled(false);
		progressDialog = new ProgressDialog(this, R.style.TransparentProgress);
		progressDialog.setProgressStyle(
				android.R.style.Widget_ProgressBar_Small);
		progressDialog.show();
		launchMain();
	}

	private void setupAcceptButton() {
		acceptButton.setBackground(ThemeDrawables.getBuyButton(this));
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click while unchecked changes nothing; apply writes in the background, but the
				// value is already visible to reads in this process.
				if (acceptCheckBox.isChecked()) {
					SharedPreferences shared = getPreferences(MODE_PRIVATE);
					SharedPreferences.Editor e = shared.edit();
					e.putInt(EULA_KEY, 1);
					e.apply();
					showProgress();
				}
			}

		});
	}

	private void setupCheckBox() {
		acceptCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				acceptButton.setEnabled(isChecked);
			}
		});
	}

	/**
	 * Fills only the current theme's view; LinkMovementMethod makes links in the HTML clickable.
	 */
	private void setupEulaText() {
		String s = getString(R.string.eula);
		if (ThemeActivity.isDarkTheme(this)) {
	        eulaTextDark.setText(Html.fromHtml(s));
	        eulaTextDark.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
		    eulaText.setText(Html.fromHtml(s));
	        eulaText.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	private boolean isEulaAccepted() {
	    return getEulaAccepted() != 0;
	}

	public boolean isMultiPane() {
		return getResources().getBoolean(R.bool.multi_pane_layout);
	}
	
	/**
	 * Initialises billing, then either launches or asks for a redeem code.
	 */
	private void onRedeemChecked() {
	    BillingManager.init(this);
	    if (BillingManager.getInstance().isActivated()) {
	        launchMain();
	    } else {
	        showRedeemDialog();
	    }
	}
	
	private void launchMain() {
	    // Eula.onAccepted runs before the next screen starts, and finish removes this screen from
	    // the back stack.
	    Eula.onAccepted(this);
	    Intent intent = createLaunchIntent();
	    startActivity(intent);
	    finish();
	}
	
    public void showRedeemDialog() {
        RedeemDialog dialog = new RedeemDialog();
        dialog.show(getSupportFragmentManager(), "RedeemDialog");
    }
	
	@Override
	public void onActivated() {
	    onRedeemChecked();
	}

    @Override
    public void onActivationFinished(boolean ok) {
        if (ok)
            onRedeemChecked();
    }

    @Override
    public void onRedeemDismissed(RedeemDialog dialog) {
        // Closing the dialog without activating finishes this activity.
        if (!dialog.isActivated()) {
            finish(); 
        }
    }
    
    @Override
    public void onPredefinedKeyChecked(boolean isCorrect) {
        // Records that the predefined key was checked; commit writes synchronously, unlike the
        // apply used for the EULA flag.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("predefined-key-checked", true);
        editor.commit();
        // A correct key marks the app premium and proceeds; otherwise a redeem code is requested.
        if (isCorrect) {
            MSDictApp.setPremium(true, this);
            launchMain();
        } else {
            showRedeemDialog();
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
