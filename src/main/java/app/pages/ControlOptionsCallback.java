/*
 * Continues opening the network control options page once a boolean check returns true. Unless
 * UI.showUpgradeIfOutdated reports an outdated network, it opens a NetworkControlOptionsPage
 * popover under the current page's parent. It then hands that page the network and a
 * field-by-field copy of the network's control AccessRight.
 */
package app.pages;

import android.view.View;

import app.bluetooth.device.BooleanCallback;
import app.control.AccessRight;
import app.control.Network2;
import app.control.NetworkSettings;
import app.control.ProtocolVersion;
import app.control.WeekdaySettings;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

public final class ControlOptionsCallback implements BooleanCallback
{
    public final NetworkSetupPage page;

    public ControlOptionsCallback(NetworkSetupPage page)
    {
        this.page = page;
    }

    @Override
    public final void onResult(boolean result)
    {
        NetworkSetupPage page = this.page;

        // A false result opens nothing.
        if (result)
        {
            Network2 n = page.network;
            // A new view, built on the app instance and not attached anywhere, is passed to the
            // upgrade check.
            View view = new View(Casa.instance);
            ProtocolVersion version = ProtocolVersion.ProtocolVersionWithControlOptions;
            // When this returns true the options page is not opened.
            if (!UI.showUpgradeIfOutdated(n, page, view, 3))
            {
                Popover popover = Popover.newPopover(NetworkControlOptionsPage.class.getName(), page.parentPopover, null, null);
                UI.openPage(popover, "NetworkControlOptionsPage", true, true);
                // The cast relies on newPopover returning an instance of the class whose name it
                // was given.
                NetworkControlOptionsPage page2 = (NetworkControlOptionsPage) popover;
                Network2 network = page.network;
                page2.network = network;
                // With no network, the page's network field is null and no options are assigned.
                if (network != null)
                {
                    NetworkSettings settings = network.getSettings();
                    AccessRight source = settings != null ? settings.control : null;

                    // the page edits a copy of the network's control options
                    AccessRight copy;
                    // A network without settings or control options starts from a fresh
                    // AccessRight.
                    if (source != null)
                    {
                        copy = new AccessRight();
                        copy.useLastLevels = source.useLastLevels;
                        copy.startupDuration = source.startupDuration;
                        copy.tapDuration = source.tapDuration;
                        copy.dimDuration = source.dimDuration;
                        copy.behaviour = source.behaviour;
                        copy.enabled = source.enabled;
                        copy.activateTimersAfterStartup = source.activateTimersAfterStartup;
                        copy.fadeout = source.fadeout;
                        int i = 0;
                        // Walks the new object's own weekdays list and reads the source at the
                        // same index, so the source list must have at least as many entries as the
                        // new one or get throws.
                        for (WeekdaySettings entry : copy.weekdays)
                        {
                            WeekdaySettings sourceEntry = source.weekdays.get(i);
                            entry.startHour = sourceEntry.startHour;
                            entry.endHour = sourceEntry.endHour;
                            entry.dayTimeout = sourceEntry.dayTimeout;
                            entry.nightTimeout = sourceEntry.nightTimeout;
                            i++;
                        }
                    }
                    else
                    {
                        copy = new AccessRight();
                    }
                    page2.options = copy;
                }
            }
        }
    }
}
