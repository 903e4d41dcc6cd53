package com.fenlerel.msdict.activation;

import android.content.Context;
import android.text.TextUtils;

import com.fenlerel.LongRef;
import com.fenlerel.msdict.viewer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's licence state, kept in the DeviceIdStore record table: the install record, stamped
 * with the day of the first start, and the licence codes the activation server accepted. A code
 * counts only while RecordStore.verifyCurrent accepts it for this product and this device.
 */
public class BillingManager {
    /** Called once init has created the instance. */
    public interface Callback {
        void onInitialized();
    }

    /** Told that the licence is activated. */
    public interface Listener {
        void onActivated();
    }

    /**
     * Callbacks waiting for init; each runs once, then the list is emptied. Callbacks added later
     * are never called from here.
     */
    public static final List<Callback> pendingCallbacks = new ArrayList<Callback>();

    // Records are checked for any section (year) a code names and never expire by age; a record
    // dated in the future is marked expired (day 1) by RecordStore.setKey.
    private static final short ALL_SECTIONS = 0xF;
    private static final short NO_AGE_LIMIT = Short.MAX_VALUE;

    private static BillingManager instance;

    private final Context context;
    private final DeviceIdStore store;
    private final int installDay;
    private boolean activated;

    private BillingManager(Context context) {
        this.context = context;
        store = new DeviceIdStore(context);
        store.setSection(ALL_SECTIONS, NO_AGE_LIMIT);
        // The install record has the key 0-0-0 and is created on the first start.
        store.setKey((short) 0, (short) 0, (short) 0);
        // Read right after the install record is selected, before refreshValidity moves the store
        // to other keys.
        installDay = store.currentEntryDay;
        refreshValidity();
    }

    /**
     * Only the first call builds the instance; callbacks run while the class lock is held.
     */
    public static synchronized void init(Context context) {
        if (instance != null)
            return;
        instance = new BillingManager(context.getApplicationContext());
        for (Callback callback : pendingCallbacks)
            callback.onInitialized();
        pendingCallbacks.clear();
    }

    public static BillingManager getInstance() {
        // null until init has run.
        return instance;
    }

    /** Whole UTC days since the epoch, the clock of the record table. */
    public static int getCurrentDayIndex() {
        // Days of 86400000 ms, so the index changes at UTC midnight.
        return (int) (System.currentTimeMillis() / 86400000L);
    }

    /** The install day a first start gets: today. */
    public static int getDefaultInstallDay() {
        return getCurrentDayIndex();
    }

    /** A licence code is the ten-digit form of a 4-byte key block (see ActivationCodes.formatId). */
    public static boolean isValidCode(String code) {
        // The digit check runs first, so parseLong only sees ten digits; the cap is 4294967295,
        // the largest 4-byte value.
        return code != null && code.matches("[0-9]{10}") && Long.parseLong(code) <= 0xFFFFFFFFL;
    }

    private static ActivationCodes.IdBlock toBlock(String code) {
        long value = Long.parseLong(code);
        ActivationCodes.IdBlock block = new ActivationCodes.IdBlock();
        for (int i = 0; i < 4; i++)
            block.bytes[i] = (short) ((value >> (24 - 8 * i)) & 0xFF);
        return block;
    }

    /** Records a code the activation server accepted, keyed by its product, edition and seats. */
    public synchronized void storeLicense(String code) {
        ActivationCodes.IdBlock block = toBlock(code);
        LongRef product = new LongRef(), edition = new LongRef(), seats = new LongRef();
        ActivationCodes.decodeFields(block, product, edition, seats, new LongRef(), new LongRef());
        // The record must be selected first, because the copy and save below go to the current
        // record.
        store.setKey((short) product.value, (short) edition.value, (short) seats.value);
        System.arraycopy(block.bytes, 0, store.getCurrentState().bytes, 0, 4);
        // activated is not changed here; the next refreshValidity sees the code.
        store.save();
    }

    /** Activated while a stored code of this product verifies against this device. */
    public synchronized void refreshValidity() {
        boolean valid = false;
        for (int i = 0; store.entries != null && i < store.entries.size() && !valid; i++) {
            RecordStore.Record r = store.entries.elementAt(i);
            // Skips other products' codes and the install record 0-0-0.
            if (r.partA != getProductId() || (r.partB == 0 && r.partC == 0 && r.partA == 0))
                continue;
            // Leaves the store on the last record checked.
            store.setKey(r.partA, r.partB, r.partC);
            store.verifyCurrent();
            valid = store.isFlagged();
        }
        activated = valid;
    }

    public boolean isActivated() {
        return activated;
    }

    public boolean isTrial() {
        return !activated;
    }

    public int getInstallDay() {
        return installDay;
    }

    public int getDaysSinceInstall() {
        // Negative when the clock is set back before the install day.
        return getCurrentDayIndex() - installDay;
    }

    /** How many promotion notices were shown (PromoTracker counts them). */
    public int getPromoCount() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context).getInt("promo-count", 0);
    }

    public String getImei() {
        return DeviceIdStore.getImei(context);
    }

    public String getHash() {
        return Integer.toString(ActivationCodes.hashString(store.getActivationId()));
    }

    public String getUserId() {
        return store.getActivationId();
    }

    public int getProductId() {
        return context.getResources().getInteger(R.integer.activation_product_id);
    }

    public int getSiteId() {
        return context.getResources().getInteger(R.integer.activation_site_id);
    }

    /** The key a preinstalled build carries in its resources, or null. */
    public String getPredefinedKey() {
        String key = context.getString(R.string.predefined_key);
        // An empty resource means no key.
        return TextUtils.isEmpty(key) ? null : key;
    }
}
