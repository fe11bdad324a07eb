/*
 * Wraps the owner page's initBackground call as a Runnable.
 */
package app.pages;

public final class RefreshTask implements Runnable {

    public final RefreshablePage owner;

    @Override
    public final void run() {
        this.owner.initBackground();
    }

    public RefreshTask(RefreshablePage page) {
        this.owner = page;
    }

}
