/*
 * Item binder that picks the handler for a gateway removal dialog from the owner's gateway type
 * and shows that dialog.
 */
package app.pages;

import android.content.DialogInterface;
import android.view.View;

import app.reboot.schedule.PageOption;
import app.recycler.ItemBinder;

public final class ModeDialogClickHandler implements ItemBinder {

    public final GatewaySelectionPage owner;

    @Override
    public void bind(final Object item, final View view) {
        final GatewaySelectionPage owner = this.owner;
        final PageOption option = (PageOption) item;

        final DialogInterface.OnClickListener callback;
        // For example, gatewayType 2 or 3 gives case 1 or 2 and a RemoveClickListener, and 4 gives
        // case 3 and a DeleteClickListener. Any other type, such as 1, returns without a dialog.
        switch (owner.gatewayType - 1) {
            default:
                return;
            case 1:
            case 2:
                callback = new RemoveClickListener(owner);
                break;
            case 3:
                callback = new DeleteClickListener(owner);
                break;
        }
        owner.showRemoveDialog(callback);
    }

    public ModeDialogClickHandler(final GatewaySelectionPage owner) {
        this.owner = owner;
    }
}
