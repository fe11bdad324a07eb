/*
 * Runnable that delivers a pairing outcome to its page. Success calls onPairingSucceeded, and
 * failure shows the pairing-failed error message.
 */
package app.pages;

import veldenia.sylvania.R;

public final class PairingResultTask implements Runnable {
    
    public final PairingPage owner;
    public final boolean success;
    
    public PairingResultTask(PairingPage _page, boolean _ok) {
        owner = _page;
        success = _ok;
    }

    @Override
    public final void run() {
        if (success)
            owner.onPairingSucceeded();
        else
            owner.showError(R.string.pairing_failed);
    }
    
}
