package com.fenlerel.msdict.activation;

import com.fenlerel.LongRef;

import java.util.Vector;

/**
 * Per-store table of keys, each stamped with the day it was last seen. Subclasses decide validity
 * and what expiry does.
 */
public abstract class RecordStore {

    static class Record {
        short partA, partB, partC;
        int lastDay; // days since epoch
        ActivationCodes.IdBlock state = new ActivationCodes.IdBlock();
    }

    ;

    short sectionCode; // current section code
    short groupCode; // current group code

    int currentEntryDay; // current entry days since epoch

    short currentA, currentB, currentC; // current key values

    int baseDay; // today, days since epoch

    boolean flagged; // current key flaged

    Vector<Record> entries; // table of all keys in current store

    short[] recentKeys; // recently tried keys
    int recentCount; // number of valid entries in recentKeys

    /**
     * Changing the section fixes baseDay to today and reloads the subclass's stored table.
     */
    synchronized public void setSection(short section, short group) {
        sectionCode = section;
        groupCode = group;
        baseDay = today();
        load();
    }

    synchronized public void setKey(short a, short b, short c) {
        currentA = a;
        currentB = b;
        currentC = c;
        flagged = false;
        boolean created = false;
        int i = findEntry(a, b, c);
        if (i == -1) {
            i = addEntry(a, b, c);
            created = true;
        }

        Record r = entries.elementAt(i);
        String category = getActivationId();

        // references in the future are to be treated as old
        if (baseDay < r.lastDay || r.lastDay + groupCode < baseDay) {
            // Day 1 marks the entry as expired for currentEntryDay.
            r.lastDay = 1;
            save();
        }

        // newly created entries are treated as expired
        if (created) {
            save();
        }

        currentEntryDay = r.lastDay;

        // Each new key starts with an empty recent-key list of 17 slots.
        recentKeys = new short[17];
        this.recentCount = 0;
    }

    synchronized public void verifyCurrent() {
        LongRef pa = new LongRef();
        LongRef pb = new LongRef();
        LongRef pc = new LongRef();
        LongRef sec = new LongRef();
        LongRef sd = new LongRef();

        // read the current entry
        int i = findEntry(currentA, currentB, currentC);
        if (i != -1) {
            Record r = entries.elementAt(i);
            // A match needs equal A and B, a current C not above the stored one, and a section
            // bitmask that overlaps. It also needs the subclass to accept the stored day value.
            if (ActivationCodes.decodeFields(r.state, pa, pb, pc, sec, sd) &&
                    currentA == pa.value &&
                    currentB == pb.value &&
                    currentC <= pc.value &&
                    (sectionCode & sec.value) != 0 &&
                    matches((int) sd.value)) {
                flagged = true;
                return;
            }
        }

        // read the recenet entries
        for (int c = 0; c < recentCount; c++) {
            short key = recentKeys[c];
            // Recent keys are packed into a short: a in bits 0..7, c in bits 8..11, b above. For
            // example, 0x2305 gives a = 5, cc = 3, b = 2.
            short a = (short) (key & 0xff);
            short b = (short) (key >> 12);
            short cc = (short) ((key >> 8) & 15);
            i = findEntry(a, b, cc);
            if (i != -1) {
                Record r = entries.elementAt(i);
                if (ActivationCodes.decodeFields(r.state, pa, pb, pc, sec, sd) &&
                        a == pa.value &&
                        b == pb.value &&
                        cc <= pc.value &&
                        (sectionCode & sec.value) != 0 &&
                        matches((int) sd.value)) {
                    flagged = true;
                    return;
                }
            }
        }
    }

    synchronized public boolean isFlagged() {
        return flagged;
    }

    /**
     * Returns null when the current key has no entry.
     */
    synchronized public ActivationCodes.IdBlock getCurrentState() {
        ActivationCodes.IdBlock r = null;
        int i = findEntry(currentA, currentB, currentC);
        if (i >= 0) {
            Record e = entries.elementAt(i);
            return e.state;
        }
        return r;
    }

    /**
     * Linear scan returning the first matching index, or -1 when the table is empty or has no
     * match.
     */
    int findEntry(short a, short b, short c) {
        if (entries == null)
            return -1;

        int count = entries.size();
        for (int i = 0; i < count; i++) {
            if (entries.elementAt(i) == null) {
                continue; // no need to crash even though that should never happen
            }
            Record e = entries.elementAt(i);
            if (e.partA == a && e.partB == b && e.partC == c)
                return i;
        }
        return -1; // not found
    }

    // appends a new entry
    int addEntry(short a, short b, short c) {
        Record r = new Record();
        r.partA = a;
        r.partB = b;
        r.partC = c;
        r.lastDay = today();

        // The table grows in steps of 3 records.
        if (entries == null)
            entries = new Vector<Record>(3, 3);

        entries.addElement(r);

        // The new record is always last, so its index is size - 1.
        return entries.size() - 1;
    }

    int today() {
        long start = System.currentTimeMillis();
        // Whole UTC days since the epoch: 86,400,000 ms is day 1.
        start = start / (1000 * 60 * 60 * 24);
        return (int) start;
    }

    abstract void load();

    abstract boolean matches(int sd);

    abstract void save();

    public abstract String getActivationId();
}
