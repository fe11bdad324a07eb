/*
 * Handles the confirm button of a typed-confirmation dialog for removing a network, where the
 * entered text must parse to the expected number. A match either asks the cloud connector to
 * restore the network when it has a cloud id, or removes the row view locally. A mismatch asks for
 * confirmation again.
 */
package app.pages;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import veldenia.ambi.ui.Casa;

import app.control.Network2;
import app.util.UiUtils;

public final class ConfirmDeleteDialogListener implements DialogInterface.OnClickListener {
    
    public final EditText input;
    public final int expected;
    public final NetworkListPage owner;
    public final Network2 target;
    public final View view;
    
    public ConfirmDeleteDialogListener(NetworkListPage _page, EditText _input, int _expect, Network2 _network, View _view) {
        owner = _page;
        input = _input;
        expected = _expect;
        target = _network;
        view = _view;
    }

    @Override
    public final void onClick(DialogInterface _obj, int _id) {
        NetworkListPage _this = owner;
        EditText dialog_et = input;
        // The text is parsed in base 10 and compared with the number the dialog asked the user to
        // type.
        if (UiUtils.parseInt(dialog_et.getText().toString(), 10) == expected) {
            if (target.networkId != null) {
                // The network sent to the cloud is the one stored in the row view's tag; target is
                // only checked for an id.
                Network2 net = (Network2)view.getTag();
                Casa.instance.cloudConnector.restoreNetwork(net, new ResultCallback2(_this, view));
            } else
                _this.removeNetworkView(view);
        } else {
            // The shared dialog flag is cleared before confirmNetworkRemoval shows the prompt
            // again.
            UiUtils.dialogShown = false;
            _this.confirmNetworkRemoval(view);
        }
    }

}
