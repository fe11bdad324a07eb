package veldenia.ambi.model;

import app.control.NavigationListener;

/**
 * One registration in an EventDispatcher: the listener, the objects it follows (null for all)
 * and the mask of event types it wants, bit (type - 1) for event type. A mask of -1 takes every
 * type.
 */
public class ListenerEntry {
    public final NavigationListener listener;
    public final Object[] subjects;
    public final long typeMask;

    public ListenerEntry(NavigationListener listener, Object[] subjects, long typeMask) {
        this.listener = listener;
        this.subjects = subjects;
        this.typeMask = typeMask;
    }

    /**
     * An event without a subject reaches every listener whose mask has the type; one with a
     * subject only those that follow no objects or follow that object.
     */
    public boolean accepts(int type, Object subject) {
        if (type < 1 || type > 64 || (typeMask & (1L << (type - 1))) == 0) {
            return false;
        }
        if (subject == null || subjects == null) {
            return true;
        }
        for (Object followed : subjects) {
            if (followed == subject) {
                return true;
            }
        }
        return false;
    }
}
