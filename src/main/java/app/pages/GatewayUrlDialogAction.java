/*
 * Opens a text dialog for the external bridge URL by reusing the scene-name layout. The field gets
 * a hint, the domain's current URL and the highlight color filter. The page's confirm dialog then
 * shows the layout, with a listener that holds both the page and the field.
 */
package app.pages;

import android.view.View;
import android.widget.EditText;

import app.recycler.ItemBinder;
import app.util.UiUtils;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

public final class GatewayUrlDialogAction implements ItemBinder {
    public final GatewayPage page;

    public GatewayUrlDialogAction(GatewayPage gatewayPage) {
        this.page = gatewayPage;
    }

    @Override
    public final void bind(Object obj, View view) {
        GatewayPage page = this.page;
        View dialogView = Casa.instance.getLayoutInflater().inflate(R.layout.dialog_scene_name, null);
        EditText text = (EditText) dialogView.findViewById(R.id.scene_name);
        text.setHint("Lighting gateway URL");
        // A null URL leaves the field empty, because setText treats null as empty text.
        text.setText(page.domain.externalBridgeURL);
        text.getBackground().setColorFilter(UiUtils.highlightFilter);
        // Saving the entered text is left to BridgeUrlDialogListener.
        page.showConfirmDialog(UiUtils.getString(Casa.instance, R.string.network_setup_gateway_title), "", dialogView,
                new BridgeUrlDialogListener(page, text));
    }
}
