/*
 * Wires a CasaFragmentV2's views in ButterKnife style: the constructor looks up the toolbars and
 * help icon, attaches debounced clicks to onHelpClicked and, when present, to onPopupClicked on
 * the popup_window frame, and reads is_tablet. unbind reverses this and may run only once.
 */
package veldenia.ambi.ui.base.fragment;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import veldenia.ambi.core.view.toolbar.PrimaryToolbar;
import veldenia.ambi.core.view.toolbar.SecondaryToolbar;
import veldenia.sylvania.R;

public class CasaFragmentV2_ViewBinding implements Unbinder {
    public CasaFragmentV2 target;
    /**
     * Kept so unbind can remove the listeners set here.
     */
    public View helpClickView;
    public View popupView;

    public CasaFragmentV2_ViewBinding(CasaFragmentV2 target, View view) {
        this.target = target;
        target.primaryToolbar = Utils.castView(Utils.findRequiredView(view, R.id.toolbarPrimary, "field 'primaryToolbar'"), R.id.toolbarPrimary, "field 'primaryToolbar'", PrimaryToolbar.class);
        target.secondaryToolbar = Utils.castView(Utils.findRequiredView(view, R.id.toolbarSecondary, "field 'secondaryToolbar'"), R.id.toolbarSecondary, "field 'secondaryToolbar'", SecondaryToolbar.class);
        // The layout must contain all three required ids, or the lookup fails.
        View helpIconView = Utils.findRequiredView(view, R.id.helpIcon, "field 'help' and method 'onHelpClicked'");
        target.help = Utils.castView(helpIconView, R.id.helpIcon, "field 'help'", ImageView.class);
        helpClickView = helpIconView;
        helpIconView.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override
                    public void doClick(View clickedView) {
                        target.onHelpClicked();
                    }
                }
        );
        // popup_window exists only when createView built popup mode, so this lookup may return
        // null, and popupView then stays null.
        View popupWindowView = view.findViewById(R.id.popup_window);
        if (popupWindowView != null) {
            popupView = popupWindowView;
            popupWindowView.setOnClickListener(
                    new DebouncingOnClickListener() {
                        @Override
                        public void doClick(View clickedView) {
                            target.onPopupClicked();
                        }
                    }
            );
        }

        Resources resources = view.getContext().getResources();
        target.isTablet = resources.getBoolean(R.bool.is_tablet);
    }

    @Override
    public void unbind() {
        CasaFragmentV2 target = this.target;
        // target is cleared below, so a second call throws.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            target.primaryToolbar = null;
            target.secondaryToolbar = null;
            target.help = null;
            // Removing the listeners stops the views from calling into the fragment after unbind.
            helpClickView.setOnClickListener(null);
            helpClickView = null;
            View popupWindowView = popupView;
            if (popupWindowView != null) {
                popupWindowView.setOnClickListener(null);
                popupView = null;
            }
        }
    }
}
