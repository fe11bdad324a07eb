/*
 * Saves the name typed into a dialog's text field onto a circadian profile and refreshes the
 * SiteEditScreen's profile list. The isNew flag chooses between renaming the given profile in
 * place and adding a new profile to the screen's profile store.
 */
package app.pages;

import android.content.DialogInterface;
import android.widget.EditText;

import app.control.CircadianProfile;

public final class RoleSaveClickListener implements DialogInterface.OnClickListener {
    /**
     * When true, the given profile is renamed in place and is not added to the store.
     */
    public final boolean isNew;
    public final SiteEditScreen owner;
    public final CircadianProfile existing;
    public final EditText input;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        SiteEditScreen circadianSettingsPage = owner;
        String text = input.getText().toString();
        CircadianProfile circadianProfile = existing;
        // When isNew is false, an existing profile is copied and given id 0 and revision 1 before
        // being added, so the original is not edited. Without one, a fresh profile is created.
        if (!isNew) {
            if (circadianProfile != null) {
                circadianProfile = circadianProfile.copy();
                circadianProfile.id = 0;
                circadianProfile.revision = 1;
            } else {
                circadianProfile = new CircadianProfile(circadianSettingsPage.profileStore);
            }
        }
        // When isNew is true and no profile was given, nothing is renamed and the list is not
        // refreshed.
        if (circadianProfile != null) {
            circadianProfile.name = text;
            if (!isNew) {
                // Example: with isNew false and a profile of id 7, the copy gets id 0, revision 1
                // and the typed name, and it is the copy that is added, so profile 7 keeps its old
                // name.
                circadianSettingsPage.profileStore.addCircadianProfile(circadianProfile);
            }
            circadianSettingsPage.refreshProfileList();
        }
    }

    public RoleSaveClickListener(SiteEditScreen circadianSettingsPage, EditText editText, boolean isNew, CircadianProfile circadianProfile) {
        this.owner = circadianSettingsPage;
        this.input = editText;
        this.isNew = isNew;
        this.existing = circadianProfile;
    }
}
