/*
 * Lets the user pick card or Google payment for a purchase. getAvailablePaymentMethods parses the
 * configured method string, and newInstance passes that list in the arguments bundle. onCreate
 * reads the list back, and onCreateView shows only the buttons whose method is in it. A tap starts
 * the matching flow on the host activity and then dismisses. The window keeps a fixed size in
 * every layout mode.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.fenlerel.billing.BillingFacade;
import com.fenlerel.config.AppSettings;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.BillingBaseActivity;

import java.util.ArrayList;

public class PaymentMethodDialog extends BaseDialog implements View.OnClickListener
{
    public static final String TAG = PaymentMethodDialog.class.getCanonicalName();

    private LinearLayout cardButton;
    private LinearLayout googleButton;

    private ArrayList<String> paymentMethods;

    /**
     * Kept in the arguments so the list survives fragment recreation.
     */
    public static PaymentMethodDialog newInstance(ArrayList<String> paymentMethods)
    {
        PaymentMethodDialog f = new PaymentMethodDialog();

        Bundle args = new Bundle();
        args.putStringArrayList("payment-methods", paymentMethods);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        // Read before super.onCreate. With no arguments the list stays null, hasMethod returns
        // false for every method, and both buttons are hidden.
        if (getArguments() != null && getArguments().containsKey("payment-methods"))
            paymentMethods = getArguments().getStringArrayList("payment-methods");

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Either button may be absent from the layout, so each is set up only when found.
        if (v != null)
        {
            cardButton = v.findViewById(R.id.linearPaymentCard);
            googleButton = v.findViewById(R.id.linearPaymentGoogle);
        }

        if (cardButton != null)
        {
            cardButton.setOnClickListener(this);

            if (!isCardAvailable())
                cardButton.setVisibility(View.GONE);
            else
                cardButton.setVisibility(View.VISIBLE);
        }

        if (googleButton != null)
        {
            googleButton.setOnClickListener(this);

            if (!isGoogleAvailable())
                googleButton.setVisibility(View.GONE);
            else
                googleButton.setVisibility(View.VISIBLE);
        }

        return v;
    }

    public static ArrayList<String> getAvailablePaymentMethods()
    {
        ArrayList<String> paymentMethods = new ArrayList<>();
        String paymentMethod = AppSettings.getPaymentMethod();

        if (!TextUtils.isEmpty(paymentMethod))
        {
            // The setting is dash-separated: "google-card-paypal" yields [google, card]. Unknown
            // names are dropped, duplicates are kept, and a null or empty setting gives an empty
            // list.
            String[] methods = paymentMethod.split("-");

            for (String method : methods)
            {
                if ("google".equals(method))
                    paymentMethods.add(method);
                else if ("card".equals(method) && isCardSupported())
                    paymentMethods.add(method);
                else if ("huawei".equals(method))
                    paymentMethods.add(method);
            }
        }

        return paymentMethods;
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.payment_method_dialog;
    }

    private boolean hasMethod(String method)
    {
        if (paymentMethods == null || method == null)
            return false;

        for (String s : paymentMethods)
            if (method.equals(s))
                return true;

        return false;
    }

    private boolean isCardAvailable()
    {
        boolean available = hasMethod("card");
        boolean supported = isCardSupported();

        return available && supported;
    }

    private boolean isGoogleAvailable()
    {
        return hasMethod("google");
    }

    @Override
    protected void refreshLayout()
    {
        // Always fixed size, even on single-pane layouts, using the 350 x 200 dp below.
        setDialogSizeFixed();
    }

    @Override
    public void onClick(View v)
    {
        // The card path casts the activity to BillingBaseActivity, so a host of any other type
        // throws ClassCastException.
        if (v == cardButton)
        {
            ((BillingBaseActivity) getActivity()).payWithCard();
        }
        else if (v == googleButton)
        {
            // This check sits outside the try, so its exception reaches the caller instead of a
            // toast. Only failures thrown by purchase are shown to the user.
            if (!(getActivity() instanceof BillingFacade.BillingListener))
                throw new IllegalStateException("PaymentMethodFragment must be called from activity that implements BillingUtils.BillingListener.");

            try
            {
                BillingFacade.purchase(getActivity(), false, (BillingFacade.BillingListener) getActivity());
            }
            catch (IllegalStateException ex)
            {
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        // Runs after either button, including after a purchase failure shown as a toast.
        dismiss();
    }

    public static boolean isCardSupported()
    {
        return true;
    }

    @Override
    protected int getFixedHeight() { return 200; }

    @Override
    protected int getFixedWidth() { return 350; }
}
