package com.fenlerel.msdict.engine.format;

import java.util.ArrayList;
import java.util.List;

/**
 * How the entries of a dictionary are laid out in its record files: entry i is line
 * (i % recordSize) of REC_(1 + i / recordSize). REC_0 is the index.
 */
public class DictionaryConfig {

    private final int recordSize;
    private final int entryCount;

    public DictionaryConfig(int recordSize, int entryCount) {
        // A size of 0 or less is taken as 1, so the divisions below never divide by zero. A
        // negative count becomes 0.
        this.recordSize = recordSize > 0 ? recordSize : 1;
        this.entryCount = Math.max(0, entryCount);
    }

    public int getEntryCount() {
        return entryCount;
    }

    /** The number of article record files (REC_1 ... REC_n). */
    public int getRecordCount() {
        // Rounds up: 25 entries with recordSize 10 give 3 files.
        return (entryCount + recordSize - 1) / recordSize;
    }

    /** The record number holding entry index (1 for the first entries). */
    public int recordOf(int index) {
        return 1 + index / recordSize;
    }

    /** The line of entry index within its record file. */
    public int lineOf(int index) {
        return index % recordSize;
    }

    /** The file name of entry index's record, e.g. "REC_2". */
    public String fileOf(int index) {
        return "REC_" + recordOf(index);
    }

    /** REC_1 ... REC_n. */
    public List<String> getRecordFiles() {
        List<String> files = new ArrayList<>();
        for (int r = 1; r <= getRecordCount(); r++) {
            files.add("REC_" + r);
        }
        return files;
    }
}
