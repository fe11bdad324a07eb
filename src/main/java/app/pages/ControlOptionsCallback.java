package app.pages;

import android.view.View;

import app.bluetooth.device.BooleanCallback;
import app.control.ControlOptionEntry;
import app.control.ControlOptions;
import app.control.Network2;
import app.control.NetworkSettings;
import app.control.ProtocolVersion;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

/**
 * Once the check succeeds, opens the control options page on a copy of the network's current
 * control options.
 */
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

        if (result)
        {
            Network2 n = page.network;
            View view = new View(Casa.instance);
            ProtocolVersion version = ProtocolVersion.ProtocolVersionWithControlOptions;
            // When an upgrade page is shown instead, the options page is not opened.
            if (!UI.showUpgradePageIfNeeded(n, page, view, 3))
            {
                Popover popover = Popover.newPopover(NetworkControlOptionsPage.class.getName(), page.parentPopover, null, null);
                UI.openPage(popover, "NetworkControlOptionsPage", true, true);
                NetworkControlOptionsPage page2 = (NetworkControlOptionsPage) popover;
                Network2 network = page.network;
                page2.network = network;
                // With no network, options stays unset on the new page.
                if (network != null)
                {
                    NetworkSettings settings = network.getSettings();
                    ControlOptions source = settings != null ? settings.controlOptions : null;

                    // the page edits a copy of the network's control options
                    ControlOptions copy;
                    // A network without settings or control options starts from a fresh
                    // ControlOptions.
                    if (source != null)
                    {
                        copy = new ControlOptions();
                        copy.mode = source.mode;
                        copy.level = source.level;
                        copy.delay = source.delay;
                        copy.duration = source.duration;
                        copy.fade = source.fade;
                        copy.target = source.target;
                        copy.action = source.action;
                        copy.flags = source.flags;
                        int i = 0;
                        // Entries are matched by position. Source must hold at least as many
                        // entries as the new copy's list, or get(i) throws.
                        for (ControlOptionEntry entry : copy.entries)
                        {
                            ControlOptionEntry sourceEntry = source.entries.get(i);
                            entry.level = sourceEntry.level;
                            entry.delay = sourceEntry.delay;
                            entry.target = sourceEntry.target;
                            entry.action = sourceEntry.action;
                            i++;
                        }
                    }
                    else
                    {
                        copy = new ControlOptions();
                    }
                    page2.options = copy;
                }
            }
        }
    }
}
