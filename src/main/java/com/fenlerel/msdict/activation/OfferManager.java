/*
 * Tracks cross-promotion offers: which offered app is currently shown, which one was last
 * accepted, and the day index until which that acceptance keeps counting, plus one accepted flag
 * per offer id. A lazily created singleton loads this state once from an encrypted record in
 * internal storage, falling back to copies in a hidden folder on each storage volume; every setter
 * called with doSave rewrites all copies. Static helpers decide eligibility from AppSettings day
 * counts and package checks, pick the offer to show, accept the current offer once its app is
 * installed, and report whether an accepted offer is still pending. Call init, or a static helper
 * that calls it, before getInstance, which otherwise returns null.
 */
package com.fenlerel.msdict.activation;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import com.fenlerel.config.AppSettings;
import com.fenlerel.monetization.PromoTracker;
import com.fenlerel.msdict.misc.AdHelper;

public class OfferManager {
    /**
     * Volatile so the unlocked null check in init sees the instance written by whichever thread
     * created it.
     */
    private static volatile OfferManager instance;
    private static long lastCheckTime;
    private static boolean hasValidOffer;

    private OfferManager() {
    }

    /**
     * Double-checked locking: only the first call creates the singleton and loads its state, and
     * later calls do nothing whatever context they pass. A null context on that first call makes
     * load return early, so every field keeps its Java default and nothing is read or saved.
     */
    public static void init(Context context) {
        if (instance == null) {
            synchronized (OfferManager.class) {
                if (instance == null) {
                    instance = new OfferManager();
                    instance.load(context);
                }
            }
        }
    }

    public static OfferManager getInstance() {
        return instance;
    }

    /**
     * Offers are stored as the string "null" instead of Java null, because
     * DataOutputStream.writeUTF cannot write null, so this getter and getCurrentOffer map that
     * marker back to null.
     */
    public String getNextOffer() {
        return "null".equals(nextOffer) ? null : nextOffer;
    }

    /**
     * Day index set when an offer is accepted. It is 0 after a reset and is compared against
     * BillingManager.getCurrentDayIndex in isOfferDue.
     */
    public int getThreshold() {
        return threshold;
    }

    public String getCurrentOffer() {
        return "null".equals(currentOffer) ? null : currentOffer;
    }

    /**
     * Due only once an offer has been accepted and today's index has passed the threshold. For
     * example, a threshold of 214 is still not due on day 214 and becomes due on day 215.
     */
    public boolean isOfferDue() {
        int threshold = getThreshold();
        int serverTS = BillingManager.getCurrentDayIndex();
        return (getNextOffer() != null) && (serverTS > threshold);
    }

    public boolean isOfficeAccepted() {
        return officeAccepted;
    }

    public boolean isFileCommanderAccepted() {
        return fileCommanderAccepted;
    }

    public boolean isQuickPdfAccepted() {
        return quickPdfAccepted;
    }

    public boolean isTranslatorAccepted() {
        return translatorAccepted;
    }

    public boolean isMediaAccepted() {
        return mediaAccepted;
    }

    /**
     * Stores null as the "null" marker so that writeState always has a string to write.
     */
    public void setNextOffer(String offer, boolean doSave, Context context) {
        this.nextOffer = (offer == null) ? "null" : offer;
        if (doSave) {
            save(context);
        }
    }

    /**
     * Accepting records this offer id as the next offer, sets the threshold to today's day index
     * plus the configured day count, and clears the current offer. Passing false changes only the
     * flag and leaves the offers and threshold untouched. Inner setters are called with doSave
     * false, so at most one save runs. The four setters below follow the same steps with their own
     * id and day count.
     */
    public void setFileCommanderAccepted(boolean accepted, boolean doSave, Context context) {
        fileCommanderAccepted = accepted;
        if (fileCommanderAccepted) {
            setNextOffer("file_commander", false, context);
            int adFreeDaysFc = AppSettings.getAdFreeDaysFc();
            // For example, day index 200 with a day count of 14 gives a threshold of 214.
            threshold = BillingManager.getCurrentDayIndex() + adFreeDaysFc;
            setCurrentOffer(null, false, context);
        }
        if (doSave) {
            save(context);
        }
    }

    public void setOfficeAccepted(boolean accepted, boolean doSave, Context context) {
        officeAccepted = accepted;
        if (officeAccepted) {
            setNextOffer("office", false, context);
            int adFreeDaysOffice = AppSettings.getAdFreeDaysOffice();
            threshold = BillingManager.getCurrentDayIndex() + adFreeDaysOffice;
            setCurrentOffer(null, false, context);
        }
        if (doSave) {
            save(context);
        }
    }

    public void setQuickPdfAccepted(boolean accepted, boolean doSave, Context context) {
        quickPdfAccepted = accepted;
        if (quickPdfAccepted) {
            setNextOffer("quick_pdf_scanner", false, context);
            int adFreeDaysQpdf = AppSettings.getAdFreeDaysQpdf();
            threshold = BillingManager.getCurrentDayIndex() + adFreeDaysQpdf;
            setCurrentOffer(null, false, context);
        }
        if (doSave) {
            save(context);
        }
    }

    public void setTranslatorAccepted(boolean accepted, boolean doSave, Context context) {
        translatorAccepted = accepted;
        if (translatorAccepted) {
            setNextOffer("translator", false, context);
            int adFreeDaysTranslator = AppSettings.getAdFreeDaysTranslator();
            threshold = BillingManager.getCurrentDayIndex() + adFreeDaysTranslator;
            setCurrentOffer(null, false, context);
        }
        if (doSave) {
            save(context);
        }
    }

    public void setMediaAccepted(boolean accepted, boolean doSave, Context context) {
        mediaAccepted = accepted;
        if (mediaAccepted) {
            setNextOffer("media", false, context);
            int adFreeDaysMedia = AppSettings.getAdFreeDaysMedia();
            threshold = BillingManager.getCurrentDayIndex() + adFreeDaysMedia;
            setCurrentOffer(null, false, context);
        }
        if (doSave) {
            save(context);
        }
    }

    public void setCurrentOffer(String offer, boolean doSave, Context context) {
        this.currentOffer = (offer == null) ? "null" : offer;
        if (doSave) {
            save(context);
        }
    }

    /**
     * Hashes the ASCII bytes of the input with SHA-1 and returns the 20-byte digest as Base64.
     */
    private String sha1Base64(String data)
    {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            Log.e("MSDict", "Error initializing SHA1 message digest");
        }
        byte[] content = new byte[0];
        try {
            content = data.getBytes("ASCII");
            digest.update(content);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // URL_SAFE uses '-' and '_' in place of '+' and '/', and NO_WRAP drops the trailing
        // newline, so the result can serve as a single folder name.
        return Base64.encodeToString(digest.digest(), Base64.NO_WRAP | Base64.URL_SAFE);
    }

    /**
     * Prepares the hidden folder name and the AES key and cipher that readState and writeState
     * share.
     */
    private void initCrypto(Context context) {
        // The leading dot makes the folder hidden on the storage volume, and hashing the package
        // name keeps the name the same across runs for the same package.
        dirName = "." + sha1Base64(context.getPackageName());
        byte[] key = "asdf yo1024u eng100uk ".getBytes();
        try
        {
            // MD5 yields 16 bytes, which is a valid AES-128 key length. If hashing throws, the
            // fixed byte string itself is used as the key.
            MessageDigest sha = MessageDigest.getInstance("MD5");
            byte[] digest = sha.digest(key);
            SecretKeySpec aesKey = new SecretKeySpec(digest, "AES");
            key = aesKey.getEncoded();
        }
        catch (Throwable t)
        {

        }
        secretKey = new SecretKeySpec(key, "AES");
        try {
            // "AES" with no mode takes the provider's default mode and padding. Because one
            // instance is used in both directions, writes and reads agree. If getInstance throws,
            // cipher stays null and the state is read and written unencrypted.
            cipher = Cipher.getInstance("AES");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
        }
    }

    /**
     * Builds <volume>/<dirName>/.metaData and adds the separator when it is missing, so
     * "/storage/x" and "/storage/x/" give the same file.
     */
    private File getMetaDataFile(Context context, String path) {
        if(!path.endsWith("/")) path+="/";
        return new File(path + dirName + "/.metaData");
    }

    /**
     * Loads from disk once per process. When no copy reads fully, it resets every field and saves
     * at once, so all storage locations then hold a valid default record.
     */
    private void load(Context context) {
        // load state from file
        if (context == null) {
            return;
        }
        initCrypto(context);
        boolean loaded = loadFromFiles(context);
        if (!loaded) {
            //reset status
            officeAccepted = false;
            fileCommanderAccepted = false;
            quickPdfAccepted = false;
            mediaAccepted = false;
            translatorAccepted = false;
            setCurrentOffer(null, false, context);
            setNextOffer(null, false, context);
            threshold = 0;
            save(context);
        }
    }

    /**
     * Tries the private internal file first, then each storage volume in the order
     * StorageLocations returns them, and stops at the first record that reads fully.
     */
    private boolean loadFromFiles(Context context) {
        boolean loaded = false;
        // state stored under internal storage
        try {
            FileInputStream fis = context.openFileInput(".msOfferAppData");
            loaded = readState(context, fis);
        } catch (FileNotFoundException e) {
            loaded = false;
        }
        if(!loaded)
        {
            // fall back to the copies under external storage
            for (String location : StorageLocations.findStorageVolumes(context, false)) {
                File stateFile = getMetaDataFile(context, location);
                if (stateFile.exists()) {
                    try {
                        FileInputStream fis = new FileInputStream(stateFile);
                        loaded = readState(context, fis);
                    } catch (FileNotFoundException e) {
                        loaded = false;
                    }
                    if (loaded){
                        break;
                    }
                }
            }
        }
        return loaded;
    }

    /**
     * Reads fields in exactly the order writeState writes them: four booleans, the current offer,
     * the next offer, the threshold int, and then the translator boolean. Any change to the layout
     * must be made in both methods.
     */
    private boolean readState(Context context, FileInputStream fis) {
        boolean loaded = true;
        DataInputStream dis = null;
        InputStream is = fis;
        try {
            if (cipher != null) {
                try {
                    // If init throws, the raw file stream is read instead, as plain data.
                    cipher.init(Cipher.DECRYPT_MODE, secretKey);
                    is = new CipherInputStream(fis, cipher);
                } catch (Throwable e) {
                }
            }
            dis = new DataInputStream(is);
            // Each field sits in its own try, so a failure marks the record as not loaded but
            // reading goes on. Fields read before the failure keep their values, and load then
            // overwrites them with the reset.
            try {
                officeAccepted = dis.readBoolean();
            } catch (Exception e) {
                loaded = false;
            }
            try {
                fileCommanderAccepted = dis.readBoolean();
            } catch (Exception e) {
                loaded = false;
            }
            try {
                mediaAccepted = dis.readBoolean();
            } catch (Exception e) {
                loaded = false;
            }
            try {
                quickPdfAccepted = dis.readBoolean();
            } catch (Exception e) {
                loaded = false;
            }
            try {
                String offer = dis.readUTF();
                setCurrentOffer(offer, false, context);
            } catch (Exception e) {
                loaded = false;
            }
            try {
                String offer = dis.readUTF();
                setNextOffer(offer, false, context);
            } catch (Exception e) {
                loaded = false;
            }
            try {
                threshold = dis.readInt();
            } catch (Exception e) {
                loaded = false;
            }
            try {
                translatorAccepted = dis.readBoolean();
            } catch (Exception e) {
                // An EOFException on this last field still counts as loaded, so a record that ends
                // right after the threshold is accepted and translatorAccepted keeps its current
                // value.
                loaded = (e instanceof EOFException);
            }
        } catch (Throwable e) {
        } finally {
            // Closing the DataInputStream closes the chain beneath it. The later closes cover the
            // case where dis was never created.
            if (dis != null) {
                // this will close "is" as well
                try {
                    dis.close();
                } catch (IOException e) {
                }
            }
            if (is != fis && is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        return loaded;
    }

    /**
     * Writes the same record to the private internal file and then to every storage volume. A
     * location that cannot be opened is skipped silently, and the others are still written.
     */
    private void save(Context context) {
        // store in internal storage
        try {
            FileOutputStream fos = context.openFileOutput(".msOfferAppData", Context.MODE_PRIVATE);
            writeState(fos);
        } catch (FileNotFoundException e) {
        }

        // store in all external storages
        for (String location : StorageLocations.findStorageVolumes(context, false)) {
            File stateFile = getMetaDataFile(context, location);
            // mkdirs creates the hidden folder when it is missing, and delete makes each copy
            // start from an empty file.
            stateFile.getParentFile().mkdirs();
            stateFile.delete();
            try {
                FileOutputStream fos = new FileOutputStream(stateFile);
                writeState(fos);
            } catch (FileNotFoundException e) {
            }
        }
    }

    /**
     * Serialises the state in the order readState expects. Each write has its own try, so one
     * failing field does not stop the rest.
     */
    private void writeState(FileOutputStream fos) {
        DataOutputStream dos = null;
        OutputStream os = fos;
        try {
            if (cipher != null)
            {
                try
                {
                    cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                    os = new CipherOutputStream(fos, cipher);
                }
                catch (Throwable t) {
                }
            }
            dos = new DataOutputStream(os);
            try {
                dos.writeBoolean(officeAccepted);
            } catch (Exception e) {
            }
            try {
                dos.writeBoolean(fileCommanderAccepted);
            } catch (Exception e) {
            }
            try {
                dos.writeBoolean(mediaAccepted);
            } catch (Exception e) {
            }
            try {
                dos.writeBoolean(quickPdfAccepted);
            } catch (Exception e) {
            }
            try {
                dos.writeUTF(currentOffer);
            } catch (Exception e) {
            }
            try {
                dos.writeUTF(nextOffer);
            } catch (Exception e) {
            }
            try {
                dos.writeInt(threshold);
            } catch (Exception e) {
            }
            try {
                dos.writeBoolean(translatorAccepted);
            } catch (Exception e) {
            }
        }
        catch (Throwable t)
        {
        }
        finally
        {
            // Closing the DataOutputStream also closes the CipherOutputStream, which finishes the
            // cipher and writes the last padded block. A copy that is not closed this way would be
            // cut short and would fail to decrypt.
            if (dos != null) {
                // this will close fos as well
                try {
                    dos.close();
                } catch (IOException e) {
                }
            }
            if(os != fos && os != null)
            {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns true only when a current offer exists, its app is now installed, and that offer was
     * not already accepted. In that case it accepts the offer and saves, logs an analytics event,
     * and clears the uninstall-logged preference.
     */
    public static boolean acceptCurrentOffer(Context context) {
        OfferManager.init(context);
        String currentOffer = OfferManager.getInstance().getCurrentOffer();
        boolean installed = currentOffer != null && isOfferAppInstalled(context, currentOffer);
        if (installed) {
            boolean item = false;
            // An id outside the five cases leaves item false, so the method returns false.
            switch (currentOffer) {
                case "office":
                    if (!OfferManager.getInstance().isOfficeAccepted()) {
                        OfferManager.getInstance().setOfficeAccepted(true, true, context);
                        PromoTracker.logAnalyticsEvent(context, "Offer_Accepted_Office");
                        item = true;
                        installed = true;
                    }
                    break;
                case "file_commander":
                    if (!OfferManager.getInstance().isFileCommanderAccepted()) {
                        OfferManager.getInstance().setFileCommanderAccepted(true, true, context);
                        PromoTracker.logAnalyticsEvent(context, "Offer_Accepted_File_Commander");
                        item = true;
                        installed = true;
                    }
                    break;
                case "quick_pdf_scanner":
                    if (!OfferManager.getInstance().isQuickPdfAccepted()) {
                        OfferManager.getInstance().setQuickPdfAccepted(true, true, context);
                        PromoTracker.logAnalyticsEvent(context, "Offer_Accepted_Quick_PDF");
                        item = true;
                        installed = true;
                    }
                    break;
                case "translator":
                    if (!OfferManager.getInstance().isTranslatorAccepted()) {
                        OfferManager.getInstance().setTranslatorAccepted(true, true, context);
                        PromoTracker.logAnalyticsEvent(context, "Offer_Accepted_Translator");
                        item = true;
                        installed = true;
                    }
                    break;
                case "media":
                    if (!OfferManager.getInstance().isMediaAccepted()) {
                        OfferManager.getInstance().setMediaAccepted(true, true, context);
                        PromoTracker.logAnalyticsEvent(context, "Offer_Accepted_Media");
                        item = true;
                        installed = true;
                    }
                    break;
            }
            // only a newly accepted offer counts
            installed = item;
            // After a new acceptance the uninstall-logged flag is cleared, so processPendingOffer
            // can log again for the newly accepted app.
            if (item) {
                resetUninstallLogFlag(context);
            }
        }
        return installed;
    }

    /**
     * Caches the result in the static hasValidOffer and returns it.
     */
    private static boolean refreshValidity(Context context) {
        String offerApp = OfferManager.getInstance().getNextOffer();
        // the meta files on external storage survive an uninstall, so check that the offered app is still installed
        boolean hasOffer = offerApp != null && isOfferAppInstalled(context, offerApp);
        hasValidOffer = hasOffer;
        return hasValidOffer;
    }

    /**
     * Returns the stored current offer when there is one. Otherwise it walks the configured list
     * in order and returns the first eligible id, or null when none is eligible, the list is
     * empty, or BillingManager has no instance.
     */
    public static String getOfferToShow(Context context) {
        String current = OfferManager.getInstance().getCurrentOffer();
        if (current == null) {
            String offs = AppSettings.getOfferApps();
            String[] ss = null;
            if (!TextUtils.isEmpty(offs)) {
                // For example, "media-office" is tried as media first and then office, so an
                // earlier entry wins when several are eligible.
                ss = offs.split("-");
            }

            BillingManager bm = BillingManager.getInstance();
            if (bm == null || ss == null) {
                return current;
            }
            int threshold = BillingManager.getCurrentDayIndex();
            for (String s: ss) {
                if (s.equals("translator")) {
                    if (isTranslatorEligible(context, offs, threshold)) {
                        return "translator";
                    }
                }
                else if (s.equals("quick_pdf_scanner")) {
                    if (isQuickPdfEligible(context, offs, threshold)) {
                        return "quick_pdf_scanner";
                    }
                }
                else if (s.equals("office")) {
                    if (isOfficeEligible(context, offs, threshold)) {
                        return "office";
                    }
                }
                else if (s.equals("file_commander")) {
                    if (isFileCommanderEligible(context, offs, threshold)) {
                        return "file_commander";
                    }
                }
                else if (s.equals("media")) {
                    if (isMediaEligible(context, offs, threshold)) {
                        return "media";
                    }
                }
            }
        }
        return current;
    }

    /**
     * Maps an offer id to its package check and returns false for unknown ids. Callers pass
     * non-null ids, because a switch on a null String throws NullPointerException.
     */
    public static boolean isOfferAppInstalled(Context context, String offerId) {
        boolean installed = false;
        switch (offerId) {
            case "file_commander":
                installed = isFileCommanderInstalled(context);
                break;
            case "office":
                installed = isOfficeInstalled(context);
                break;
            case "quick_pdf_scanner":
                installed = isQuickPdfInstalled(context);
                break;
            case "translator":
                installed = isTranslatorInstalled(context);
                break;
            case "media":
                installed = isMediaInstalled(context);
                break;
        }

        return installed;
    }

    /**
     * Returns false when BillingManager has no instance; otherwise it checks eligibility against
     * today's day index.
     */
    public static boolean isOfferAvailable(Context context) {
        BillingManager bm = BillingManager.getInstance();
        return bm != null ? isEligibleForOffer(context, BillingManager.getCurrentDayIndex()) : false;
    }

    /**
     * Returns false whenever ads are disabled. Otherwise it returns true if any one of the five
     * offers is eligible, and the check stops at the first match.
     */
    public static boolean isEligibleForOffer(Context context, int serverTS) {
        OfferManager.init(context);

        boolean ret = false;
        boolean adsEnabled = AdHelper.isAdsEnabled(context);
        String offs = AppSettings.getOfferApps();
        if (adsEnabled) {
            ret = isOfficeEligible(context, offs, serverTS) || isFileCommanderEligible(context, offs, serverTS) ||
                    isQuickPdfEligible(context, offs, serverTS) || isTranslatorEligible(context, offs, serverTS) ||
                    isMediaEligible(context, offs, serverTS);
        }
        return ret;
    }

    /**
     * Eligible when the configured list contains the id as a substring, the configured day count
     * is positive, the day check passes, and the offer is neither accepted nor installed. A
     * serverTS of -1 skips the day check. For example, a day count of 30 needs serverTS of at
     * least 31. The four methods below apply the same rule to their own offer.
     */
    public static boolean isFileCommanderEligible(Context context, String offs, int serverTS) {
        boolean ret = false;
        if (offs.contains("file_commander")) {
            long adFreeDaysFc = AppSettings.getAdFreeDaysFc();
            if (adFreeDaysFc > 0 && (serverTS == -1 || serverTS > adFreeDaysFc)) {
                if (!OfferManager.getInstance().isFileCommanderAccepted() && !isFileCommanderInstalled(context)) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    public static boolean isOfficeEligible(Context context, String offs, int serverTS) {
        boolean ret = false;
        if (offs.contains("office")) {
            long adFreeDaysOffice = AppSettings.getAdFreeDaysOffice();
            if (adFreeDaysOffice > 0 && (serverTS == -1 || serverTS > adFreeDaysOffice)) {
                if (!OfferManager.getInstance().isOfficeAccepted() && !isOfficeInstalled(context)) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    public static boolean isQuickPdfEligible(Context context, String offs, int serverTS) {
        boolean ret = false;
        if (offs.contains("quick_pdf_scanner")) {
            long adFreeDaysQpdf = AppSettings.getAdFreeDaysQpdf();
            if (adFreeDaysQpdf > 0 && (serverTS == -1 || serverTS > adFreeDaysQpdf)) {
                if (!OfferManager.getInstance().isQuickPdfAccepted() && !isQuickPdfInstalled(context)) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    public static boolean isTranslatorEligible(Context context, String offs, int serverTS) {
        boolean ret = false;
        if (offs.contains("translator")) {
            long adFreeDaysTranslator = AppSettings.getAdFreeDaysTranslator();
            if (adFreeDaysTranslator > 0 && (serverTS == -1 || serverTS > adFreeDaysTranslator)) {
                if (!OfferManager.getInstance().isTranslatorAccepted() && !isTranslatorInstalled(context)) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    public static boolean isMediaEligible(Context context, String offs, int serverTS) {
        boolean ret = false;
        if (offs.contains("media")) {
            long adFreeDaysMedia = AppSettings.getAdFreeDaysMedia();
            if (adFreeDaysMedia > 0 && (serverTS == -1 || serverTS > adFreeDaysMedia)) {
                if (!OfferManager.getInstance().isMediaAccepted() && !isMediaInstalled(context)) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * True if any one of the listed package variants is installed.
     */
    public static boolean isFileCommanderInstalled(Context context) {
        return NetworkUtils.isPackageInstalled(context, "com.fenlerel.fileman")
                || NetworkUtils.isPackageInstalled(context, "com.fenlerel.fileman.dcm")
                || NetworkUtils.isPackageInstalled(context, "com.fenlerel.fileman.mobiron")
                || NetworkUtils.isPackageInstalled(context, "com.fenlerel.fileman.sonychina")
                || NetworkUtils.isPackageInstalled(context, "com.fenlerel.fileman.maxwell");
    }

    public static boolean isOfficeInstalled(Context context) {
        return ( NetworkUtils.isPackageInstalled(context,"com.fenlerel.office"))
                || ( NetworkUtils.isPackageInstalled(context,"com.fenlerel.editor.office_registered"))
                || ( NetworkUtils.isPackageInstalled(context,"com.fenlerel.editor.office_with_reg"));
    }

    public static boolean isQuickPdfInstalled(Context context) {
        return ( NetworkUtils.isPackageInstalled(context,"com.fenlerel.mobiscanner"))
                || ( NetworkUtils.isPackageInstalled(context,"com.fenlerel.mobiscannerpro"));
    }

    public static boolean isTranslatorInstalled(Context context) {
        return NetworkUtils.isPackageInstalled(context,"com.fenlerel.msdict.embedded.wireless.svcon.tlen.full");
    }

    public static boolean isMediaInstalled(Context context) {
        return NetworkUtils.isPackageInstalled(context,"com.fenlerel.ubreader_west");
    }

    /**
     * An offer is pending while one has been accepted, its threshold has not passed, and its app
     * is still installed.
     */
    public static boolean processPendingOffer(Context context) {
        OfferManager.init(context);
        String offer = OfferManager.getInstance().getNextOffer();
        boolean due = OfferManager.getInstance().isOfferDue();
        boolean wasValid = OfferManager.refreshValidity(context);

        // The accepted app is gone before the threshold, so the uninstall is reported through
        // PromoTracker.logUninstallOnce.
        if (offer != null && !due && !wasValid) {
            PromoTracker.logUninstallOnce(context, offer);
        }
        //this tells whether there exists a pending valid offer
        return offer != null && !due && wasValid;
    }

    /**
     * apply writes the preference in the background, so the method returns without waiting for the
     * disk write.
     */
    private static void resetUninstallLogFlag(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("accepted-app-uninstall-logged", false);
        ed.apply();
    }

    /**
     * Key and cipher set up by initCrypto. The one Cipher is re-initialised for every read or
     * write.
     */
    private SecretKeySpec secretKey;
    private Cipher cipher;

    private boolean officeAccepted;
    private boolean fileCommanderAccepted;
    private boolean quickPdfAccepted;
    private boolean translatorAccepted;
    private boolean mediaAccepted;
    /**
     * Offer id accepted last, or the "null" marker; its period runs until threshold.
     */
    private String nextOffer;
    /**
     * Offer id currently shown to the user, or the "null" marker; accepting an offer clears it.
     */
    private String currentOffer;

    private int threshold;
    /**
     * Hidden per-package folder name used under each storage volume.
     */
    private String dirName;
}
