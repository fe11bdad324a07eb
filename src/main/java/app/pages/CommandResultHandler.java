package app.pages;

import app.control.CircadianProfile;
import app.control.Network2;

import java.util.List;
import java.util.Objects;

public final class CommandResultHandler implements ListCallback {
    public final SiteEditScreen page;

    @Override
    public final void onSelected(List list) {
        SiteEditScreen page = this.page;
        Objects.requireNonNull(page);
        // Acts only when exactly one circadian profile was picked. Any other selection, including
        // null or empty, is ignored.
        if (list != null && list.size() == 1 && (list.get(0) instanceof CircadianProfile)) {
            CircadianProfile circadianProfile = (CircadianProfile) list.get(0);
            // The edits below go to the copy. It is attached to this page's network with id 0 and
            // revision 1 before being added.
            CircadianProfile copy = circadianProfile.copy();
            Network2 network2 = page.profileStore;
            copy.network = network2;
            copy.id = 0;
            copy.revision = 1;
            network2.addCircadianProfile(copy);
            page.refreshProfileList();
        }
    }

    public CommandResultHandler(SiteEditScreen page) {
        this.page = page;
    }
}
