package app.pages;

/**
 * Runs once any needed network password was given: configures the gateway for the network.
 */
public final class GatewayPageRunnable implements Runnable {
    public final GatewaySetupFragment page;

    public GatewayPageRunnable(GatewaySetupFragment page) {
        this.page = page;
    }

    @Override
    public final void run() {
        page.configureGateway();
    }
}
