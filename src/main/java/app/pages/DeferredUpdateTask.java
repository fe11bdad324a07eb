/*
 * A runnable that calls refresh on its pairing page when run, so a refresh can be posted to run
 * later.
 */
package app.pages;

public final class DeferredUpdateTask implements Runnable
{
    public final PairingPage owner;

    public DeferredUpdateTask(PairingPage owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        PairingPage owner = this.owner;
        owner.refresh();
    }
}
