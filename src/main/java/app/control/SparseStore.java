package app.control;

import android.util.SparseArray;

/**
 * Values kept by integer key and synchronised with the cloud. Each entry carries its sync
 * state: 0 synchronised, 1 changed locally, 2 being sent. commit keeps the current entries as
 * the committed ones; discardAll goes back to them.
 */
public class SparseStore {
    public final SparseArray<Entry> entries = new SparseArray<>();
    public boolean changed;
    private SparseArray<Entry> committed = new SparseArray<>();

    /**
     * One stored value and its sync state.
     */
    public static final class Entry {
        public final int key;
        public String value;
        public int syncState;

        public Entry(int key, String value, int syncState) {
            this.key = key;
            this.value = value;
            this.syncState = syncState;
        }

        public Entry copy() {
            return new Entry(this.key, this.value, this.syncState);
        }

        @Override
        public String toString() {
            return "Entry(" + this.key + "=" + this.value + ", sync=" + this.syncState + ")";
        }
    }

    /**
     * The current entries become the committed ones and the store is no longer changed.
     */
    public void commit() {
        this.committed = copyOf(this.entries);
        this.changed = false;
    }

    /**
     * Drops every change since the last commit.
     */
    public void discardAll() {
        this.entries.clear();
        for (int i = 0; i < this.committed.size(); i++) {
            Entry entry = this.committed.valueAt(i);
            this.entries.put(this.committed.keyAt(i), entry != null ? entry.copy() : null);
        }
        this.changed = false;
    }

    private static SparseArray<Entry> copyOf(SparseArray<Entry> source) {
        SparseArray<Entry> copy = new SparseArray<>(source.size());
        for (int i = 0; i < source.size(); i++) {
            Entry entry = source.valueAt(i);
            copy.put(source.keyAt(i), entry != null ? entry.copy() : null);
        }
        return copy;
    }
}
