/*
 * Shows a dialog in which the user types a numeric activation code, and enables OK only while the
 * validator accepts the text. The containing Activity must implement Activator.ActivationCallback,
 * which onAttach checks; it may also implement DismissListener to learn when the dialog closes.
 * Button clicks and cancels go through the ResultHandler. The default ActivationResultHandler
 * starts a new Activator with the accepted code, or dismisses on cancel only when the
 * "closeOnExit" argument is true. Views are looked up from the dialog window in onCreateView and
 * set up in onStart, so the dialog built in onCreateDialog must exist before either runs.
 */
package com.fenlerel.msdict.activation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.fenlerel.PopupManager;
import com.fenlerel.msdict.viewer.R;

//! Activation dialog
public class RedeemDialog extends DialogFragment
        implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, TextWatcher {

    //! Dismiss listener interface
    public interface DismissListener {
        public void onRedeemDismissed(RedeemDialog dialog);
    }

    //! Request code that will be delivered to the ResultHandler
    protected int requestCode;

    //! Handler for the activation dialog
    private ResultHandler resultHandler;

    //! Validator used by this dialog
    protected CodeValidator validator;

    //! Set to true to show an error next to the text field as the user types
    protected boolean showErrors;

    //! Set to true once a code has been submitted for activation
    private boolean activated;

    /**
     * Set in onAttach and cleared in onDetach; it is handed to the Activator created when a code
     * is accepted.
     */
    private Activator.ActivationCallback activationHost;

    /**
     * Comes from the "closeOnExit" fragment argument and stays false when the argument is absent.
     */
    private boolean closeOnExit;

    private EditText codeInput;
    private TextView codeLabel;

    public boolean isActivated() {
        return activated;
    }

    public RedeemDialog() {
        super();
        this.requestCode = 0;
        this.resultHandler = new ActivationResultHandler();
        this.validator = new LicenseCodeValidator();
        this.showErrors = false;
        this.activated = false;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The Activity is the activation host, so without it an accepted code could not be
        // activated; attaching fails early instead.
        if (!(getActivity() instanceof Activator.ActivationCallback)) {
            throw new IllegalStateException("RedeemDialog requires that the containing Activity implement RegCodeChecker.OnCodeCheckListener.");
        } else {
            activationHost = (Activator.ActivationCallback) getActivity();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View contentView = inflater.inflate(R.layout.text_input_dialog, null);
        builder.setView(contentView);
        builder.setTitle(R.string.enter_key);
        builder.setPositiveButton(getContext().getString(R.string.btn_ok), this);
        builder.setNegativeButton(getContext().getString(R.string.btn_cancel), this);
        builder.setOnCancelListener(this);
        // show() returns a dialog that is already shown, so its content view exists when
        // onCreateView looks up the label and input through getDialog().
        return builder.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("closeOnExit")) {
            closeOnExit = getArguments().getBoolean("closeOnExit");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Both views come from the layout inflated into the AlertDialog, not from the inflater
        // passed here; the superclass view is returned unchanged.
        codeLabel = (TextView) getDialog().findViewById(R.id.text_input_label);
        codeInput = (EditText) getDialog().findViewById(R.id.text_input_edit);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        codeLabel.setText(R.string.reg_enter_key);
        codeInput.addTextChangedListener(this);
        // Starts with OK disabled for an empty field; the next call then sets OK from the
        // validator for any text already present.
        if (codeInput.getText().length() == 0) {
            ((AlertDialog) this.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }
        // The text listener fires only on later edits, so the current text is validated once by
        // hand.
        afterTextChanged(codeInput.getText());
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput.setHint(R.string.reg_enter_key_hint);

        // add a filter
        InputFilter[] oldFilters = codeInput.getFilters();
        // Appends a 13-character LengthFilter instead of replacing any filters already set. For
        // example, one existing filter gives a two-element array with the length filter last.
        int n = oldFilters != null ? oldFilters.length + 1 : 1;
        InputFilter[] newFilters = new InputFilter[n];
        if (oldFilters != null)
            System.arraycopy(oldFilters, 0, newFilters, 0, n - 1);
        newFilters[n - 1] = new InputFilter.LengthFilter(13);
        codeInput.setFilters(newFilters);
    }

    @Override
    public void onResume() {
        super.onResume();
        showKeyboard();
    }

    @Override
    public void onStop() {
        super.onStop();
        hideKeyboard();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only an Activity that implements DismissListener is notified; others are left alone.
        if (getActivity() instanceof DismissListener) {
            DismissListener l = (DismissListener) getActivity();
            l.onRedeemDismissed(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activationHost = null;
    }

    private void hideKeyboard() {
        if (codeInput != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the label's window token, which belongs to the same dialog window as the input.
            imm.hideSoftInputFromWindow(codeLabel.getWindowToken(), 0);
        }
    }

    private void showKeyboard() {

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.showSoftInput(codeInput, 0);
        codeInput.requestFocus();
        codeInput.performClick();
        codeInput.invalidate();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == AlertDialog.BUTTON_POSITIVE) {
            String code = codeInput.getText().toString();
            // The code is validated again here. A code that fails is reported to the handler as a
            // cancel, not as an error.
            if (this.validator.isValid(this.requestCode, code)) {
                this.resultHandler.onCodeAccepted(this.requestCode, code);
                dismiss();
            } else {
                this.resultHandler.onCancelled(this.requestCode);
            }
        } else if (which == AlertDialog.BUTTON_NEGATIVE) {
            this.resultHandler.onCancelled(this.requestCode);
        } else if (which == AlertDialog.BUTTON_NEUTRAL) {
            this.resultHandler.onSkipped(this.requestCode);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Guards against a missing handler, since a cancel can arrive from the dialog itself.
        if (this.resultHandler != null)
            this.resultHandler.onCancelled(this.requestCode);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String t = s.toString();
        // A null validator accepts any text, even empty text.
        boolean isValid = validator == null || validator.isValid(requestCode, t);

        String error = null;
        // Empty text shows no error message, but OK still follows isValid.
        if (!isValid && t.length() != 0) {
            error = validator.getErrorMessage();
        }

        if (showErrors) {
            TextView edit = (TextView) getDialog().findViewById(R.id.about_title);
            edit.setError(error);
        }
        ((AlertDialog) this.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isValid);
    }

    //! Interface for a result handler that is informed whether some content was accepted or cancelled
    public interface ResultHandler {
        void onCodeAccepted(int requestCode, String code);

        void onCancelled(int requestCode);

        void onSkipped(int requestCode);
    }

    /**
     * This result handler can dismiss the dialog
     */
    class ActivationResultHandler implements ResultHandler {
        /**
         * The Activator shows its own progress dialog on the host Activity, so the activation
         * outlives this dialog, which is dismissed right after.
         */
        public void onCodeAccepted(int requestCode, String code) {
            hideKeyboard();

            activated = true;
            Activator activator = new Activator(activationHost);
            activator.startActivation(code);

            dismiss();
        }

        public void onCancelled(int requestCode) {
            hideKeyboard();

            // Without closeOnExit a cancel only hides the keyboard; with it, PopupManager.enabled
            // is cleared and the dialog is dismissed.
            if (closeOnExit) {
                PopupManager.enabled = false;
                dismiss();
            }
        }

        public void onSkipped(int requestCode) {
            dismiss();
        }
    }

    //! Inteface used to perform custom validations on code input. The result handler will be informed of any acceptable codes
    public interface CodeValidator {
        boolean isValid(int requestCode, String code);

        String getErrorMessage();
    }

    class LicenseCodeValidator implements CodeValidator {
        public boolean isValid(int requestCode, String code) {
            // Accepts a code when BillingManager.isValidCode accepts it; the same check runs on
            // each keystroke and again on OK.
            return BillingManager.isValidCode(code);
        }

        public String getErrorMessage() {
            return getString(R.string.reg_code_not_valid);
        }
    }
}
