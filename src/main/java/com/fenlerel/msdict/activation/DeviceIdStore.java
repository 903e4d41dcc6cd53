/*
 * Keeps activation records and a device identifier in a binary file held in two copies: the
 * app-private file ".mssnDatabase" and a hidden file on external storage. load reads the private
 * copy and falls back to the external one; save writes both. The device id is tried in order: the
 * IMEI, the Wi-Fi MAC address reduced to digits, a shared-preferences value, then eight random
 * digits. When the IMEI is used, only a marker is written, and the IMEI is read again on load.
 * ensureHash hashes the id with ActivationCodes.hashString, and matches compares against that
 * hash.
 */
package com.fenlerel.msdict.activation;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

public class DeviceIdStore extends RecordStore {
    /**
     * -1 means not yet computed; hashString only returns 0..4095, so any computed hash is
     * non-negative.
     */
    private int deviceHash = -1;
    /** The device id: IMEI, filtered MAC address, stored id or random digits, in string format. */
    private String deviceId = null;
    /**
     * When true, writeRecords writes the "IMEI" marker instead of the id itself.
     */
    private boolean imeiUsed;
    Context context;

    /**
     * Unchecked; thrown by ensureHash when no usable id exists.
     */
    public static class ActivationException extends RuntimeException {
        ActivationException(String msg) {
            super(msg);
        }
    }

    public DeviceIdStore(Context context) {
        this.context = context;
    }

    /**
     * The path is rebuilt on each call: a dot-directory named after the package under external
     * storage, with a file named ".nomedia".
     */
    private final File storageFile() {
        return new File(
                Environment.getExternalStorageDirectory().getPath()
                        + "/Android/data/." + context.getPackageName() + "/.nomedia"
        );
    }

    @Override
    synchronized void load() {
        // Clearing first matters because readRecords leaves entries null on failure, and that null
        // is what triggers the fallback to the external copy.
        entries = null;
        FileInputStream fis;
        try {
            fis = context.openFileInput(".mssnDatabase");
            readRecords(fis);
        } catch (FileNotFoundException e) {
        }
        if(entries == null) {
            File f = storageFile();
            if(f.exists()) {
                try {
                    fis = new FileInputStream(f);
                    readRecords(fis);
                } catch (FileNotFoundException e) {}
            }
        }
    }

    /**
     * Expected format: an int count, then count records of seven bytes plus an int lastDay, then
     * an optional UTF device id. Both streams are closed on every path, and entries is null after
     * any read error.
     */
    void readRecords(FileInputStream fis) {
        entries = null;
        DataInputStream dis = null;
        int i;
        try {
            dis = new DataInputStream(fis);
            int count = dis.readInt();
            // Each record takes 11 bytes in the file.
            if (count < 0 || count > dis.available() / 11)
                throw new IOException("Invalid record count: " + count);
            entries = new Vector<Record>(count, 3);
            for(i = 0; i < count; i++) {
                Record r = new Record();
                // unsignedByte turns each signed byte back into 0..255.
                r.partA = unsignedByte(dis.readByte());
                r.partB = unsignedByte(dis.readByte());
                r.partC = unsignedByte(dis.readByte());
                r.state.bytes[0] = unsignedByte(dis.readByte());
                r.state.bytes[1] = unsignedByte(dis.readByte());
                r.state.bytes[2] = unsignedByte(dis.readByte());
                r.state.bytes[3] = unsignedByte(dis.readByte());
                r.lastDay = dis.readInt();
                entries.addElement(r);
            }
            // The trailing id is optional. At end of file readUTF throws, and the catch below
            // keeps the records read so far and leaves deviceId unchanged.
            try {
                deviceId = dis.readUTF();
                if (deviceId != null) {
                    if(deviceId.equals("IMEI")) {
                        // The IMEI is stored only as a marker; resolve the current id.
                        Pair<String, Boolean> id = resolveIdentity(context);
                        deviceId = id.first;
                        imeiUsed = id.second;
                    } else {
                        // If a stored id equals the current IMEI, imeiUsed is set so the next save
                        // writes the marker instead.
                        String imei = getImei(context);
                        if (imei != null) {
                            if (deviceId.equals(imei)) {
                                imeiUsed = true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        } catch (FileNotFoundException ex) {
            entries = null;
        } catch (IOException ex) {
            entries = null;
        }
        finally {
            if (dis != null)
                try {
                    dis.close();
                } catch (IOException ignore) {
                }
            if (fis != null)
                try {
                    fis.close();
                } catch (IOException ignore) {
                }
        }
    }

    /**
     * Nothing is written when no records are loaded. The external copy is deleted and rewritten
     * first, then the private one. Each write catches its own Throwable, so one failure does not
     * stop the other.
     */
    @Override
    synchronized void save() {
        if (entries == null)
            return;

        File f = storageFile();
        // This creates the hidden directory on external storage if it is missing.
        f.getParentFile().mkdirs();
        f.delete();

        FileOutputStream fos;

        try {
            fos = new FileOutputStream(f);
            writeRecords(fos);
        } catch (Throwable t) {
        }
        try {
            fos = context.openFileOutput(".mssnDatabase", Context.MODE_PRIVATE);
            writeRecords(fos);
        } catch (Throwable t) {
        }
    }

    /**
     * Writes the same layout readRecords expects. The count skips null elements, so it matches the
     * number of records actually written.
     */
    synchronized void writeRecords(FileOutputStream fos) {
        DataOutputStream dos = null;
        try {
            dos = new DataOutputStream(fos);
            int count = 0;
            for (int i = 0; i < entries.size(); i++)
                if (entries.elementAt(i) != null)
                    count++;
            dos.writeInt(count);
            for (int i = 0; i < entries.size(); i++) {
                if (entries.elementAt(i) == null)
                    continue;

                Record r = entries.elementAt(i);
                // Only the low 8 bits are written, the reverse of unsignedByte.
                dos.writeByte(r.partA & 0xFF);
                dos.writeByte(r.partB & 0xFF);
                dos.writeByte(r.partC & 0xFF);
                dos.writeByte(r.state.bytes[0] & 0xFF);
                dos.writeByte(r.state.bytes[1] & 0xFF);
                dos.writeByte(r.state.bytes[2] & 0xFF);
                dos.writeByte(r.state.bytes[3] & 0xFF);
                dos.writeInt(r.lastDay);
            }
            // With no id, no string is written; readRecords then reaches end of file and leaves
            // its deviceId as it was.
            if(deviceId != null) {
                if(imeiUsed) {
                    dos.writeUTF("IMEI"); // Special case: the IMEI itself is not recorded.
                } else {
                    dos.writeUTF(deviceId);
                }
            }

            dos.close();
            fos.close();
            return;
        } catch (IOException e) {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException ignore) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignore) {
                }
            }
            // The private copy is removed after any IOException, whichever stream was being
            // written.
            context.deleteFile(".mssnDatabase");
        }
    }

    /**
     * Keeps only ASCII digits; for example "00:1A:2b:3C:4d:5E" becomes "0012345", and input with
     * no digits gives an empty string.
     */
    private static String stripNonDigits(final String input) {
        final StringBuffer sb = new StringBuffer();
        for (int cx = 0; cx < input.length(); cx++) {
            final char c = input.charAt(cx);
            if (c >= '0' && c <= '9')
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Returns null when there is no telephony service, the phone type is none, reading the id
     * throws, or the id holds no digits. Otherwise the id is returned without filtering.
     */
    public static String getImei(Context context) {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            return null;
        Log.v("OfficeSuite", "Device type is " + tm.getPhoneType());
        String imei = null;
        try {
            imei = tm.getDeviceId();
        } catch (Throwable t) {
        }
        Log.v("OfficeSuite", "Device id from phone is |" + imei + "|");
        if (imei != null && stripNonDigits(imei).length() == 0)
            imei = null;
        return imei;
    }

    /** Gets the IMEI or, failing that, the MAC address. Returns a pair of type <id, isImei>.*/
    public static Pair<String, Boolean> getDeviceIdentity(Context context) {
        // Applies the same IMEI checks as getImei, then falls back to the Wi-Fi MAC address, which
        // may be null and is not filtered here. isImei is true only when the IMEI was used.
        boolean isImei = false;
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = null;
        if (tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            Log.v("OfficeSuite", "Device type is " + tm.getPhoneType());
            try {
                imei = tm.getDeviceId();
            } catch (Throwable t) {
            }
            Log.v("OfficeSuite", "Device id from phone is |" + imei + "|");
            if (imei != null && stripNonDigits(imei).length() == 0)
                imei = null;
            if(imei != null) {
                isImei = true;
            }
        }
        if (imei == null) {
            String macAddress = null;
            WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            if (manager != null)
                try {
                    Log.v("OfficeSuite", "Wifi manager found.");
                    WifiInfo wifiInfo = manager.getConnectionInfo();
                    if (wifiInfo != null) {
                        macAddress = wifiInfo.getMacAddress();
                        Log.v("OfficeSuite", "Mac address is |" + macAddress + "|");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            imei = macAddress;
        }
        Log.v("OfficeSuite", "Device id is |" + imei + "|");
        return new Pair<String, Boolean>(imei, isImei);
    }

    /**
     * Seeded with the current time, so two calls in the same millisecond return the same eight
     * digits.
     */
    private static String randomDigits() {
        StringBuilder sb = new StringBuilder();
        Random r = new Random(System.currentTimeMillis());
        for (int cx = 0; cx < 8; cx++)
            sb.append(r.nextInt(10));

        return sb.toString();
    }

    public boolean hasDeviceId() {
        return deviceId != null;
    }

    /**
     * This may resolve a new id and save it as a side effect.
     */
    @Override
    public String getActivationId() {
        return resolveDeviceId(context);
    }

    /**
     * A new id is kept in memory even when save skips writing it because no records are loaded.
     */
    public String resolveDeviceId(Context context) {
        String deviceId = getStoredId(context);
        if(deviceId == null || deviceId.length() == 0) {
            // No stored device id. Retrieve it and save it.
            Pair<String, Boolean> id = resolveIdentity(context);
            deviceId = id.first;
            storeIdentity(deviceId, id.second);
            Log.v("OfficeSuite", "Filtered device Id is |" + deviceId + "|");
        }
        return deviceId;
    }

    /**
     * Every fallback ends with eight random digits, so the returned id is never null or empty.
     * isImei comes only from getDeviceIdentity.
     */
    public static Pair<String, Boolean> resolveIdentity(Context context) {
        Pair<String, Boolean> deviceId = getDeviceIdentity(context);
        String dId;
        boolean isImei = false;
        if (deviceId != null) {
            dId = deviceId.first;
            isImei = deviceId.second;
        } else {
            dId = null;
        }
        // A MAC address is reduced to its digits here.
        if (dId != null)
            dId = stripNonDigits(dId);
        if (dId == null || dId.length() == 0)
            dId = readPrefsId(context);
        if (dId == null || dId.length() == 0)
            dId = randomDigits();
        return new Pair<String, Boolean>(dId, isImei);
    }

    private void storeIdentity(String id, boolean isImei) {
        this.deviceId = id;
        this.imeiUsed = isImei;
        save();
    }

    private String getStoredId(Context context) {
        // Device id is already loaded in load().
        return deviceId;
    }

    /**
     * With no "deviceId" entry this returns an empty string, which resolveIdentity treats as
     * missing.
     */
    private static String readPrefsId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.fenlerel.office.rs", 0);
        String id =  prefs.getString("deviceId", "");
        return id;
    }

    /**
     * The hash is computed once and cached, so later changes to the device id do not update it.
     */
    void ensureHash() {
        if (deviceHash < 0) {
            String deviceId = resolveDeviceId(context);
            if (deviceId.length() > 0)
                deviceHash = ActivationCodes.hashString(deviceId);
            else
                throw new ActivationException("Cannot access phone IMEI or MAC address. Please start your Wi-Fi.");
        }
    }

    @Override
    boolean matches(int hash) {
        ensureHash();
        // deviceHash is in 0..4095, so any hash outside that range never matches.
        return hash == deviceHash;
    }

    /**
     * Only the files are removed; the records and id already in memory stay as they are.
     */
    public void clear() {
        try {
            storageFile().delete();
            context.deleteFile(".mssnDatabase");
        } catch (Throwable t) {
        }
    }

    /**
     * For example, byte -16 (0xF0) becomes 240.
     */
    protected short unsignedByte(byte b) {
        short s = (short)b;
        return (short)(s & 0xFF);
    }
}
