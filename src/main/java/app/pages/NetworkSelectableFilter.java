/*
 * Accepts a network only when it has no site, its type lies between NetworkTypeClosed and
 * NetworkTypeOpen inclusive in enum order, and it reports being online; every caller shares one
 * INSTANCE.
 */
package app.pages;

import app.control.NetworkType;
import app.control.Network2;
import app.control.Site;

/**
 * Part of the {@link FixtureSetupPage} class.
 */
public final class NetworkSelectableFilter implements PhotoSetFilter {
    public static final NetworkSelectableFilter INSTANCE = new NetworkSelectableFilter();

    @Override
    public final boolean accept(Network2 network) {
        Site site = network.site;

        if(site == null)
            return NetworkType.NetworkTypeClosed.compareTo(network.networkType) <= 0 && NetworkType.NetworkTypeOpen.compareTo(network.networkType) >= 0 && network.isOnlineState();

        return false;
    }
}
