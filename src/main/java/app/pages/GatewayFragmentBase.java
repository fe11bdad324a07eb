/*
 * Abstract base for popover pages that list gateway items in R.id.gateway_list and follow a
 * Network2. The page listens to that network's event dispatcher from onStart, or from setDomain,
 * until onStop or until setDomain replaces the network. The network change and update callbacks
 * call refreshContent, and a successful updateNavigation calls reloadContent. Each onPopupLayout
 * builds a fresh adapter from the subclass's createAdapterSource, with an optional placeholder
 * item from createDomainFilter.
 */
package app.pages;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.control.AccessRole;
import app.control.AppHandlers;
import app.control.Network2;
import app.recycler.DividerDecoration;
import app.recycler.RawRendererAdapter;
import app.recycler.adapter.BaseRendererAdapter;
import app.recycler.renderer.RendererRegistry;
import app.ui.list.EmptyListItem;
import app.ui.list.EmptyListRenderer;
import app.ui.list.SectionFooter;
import app.bluetooth.device.BooleanCallback;

import app.util.Log2;
import app.util.UiUtils;

public abstract class GatewayFragmentBase extends Popover {
    /**
     * The network this page follows. It stays null until setDomain runs, and sendRequest reads it
     * without a null check, so it must be set first.
     */
    public Network2 domain;
    /**
     * Replaced on every onPopupLayout, so a reference kept elsewhere can point to an adapter the
     * list no longer uses.
     */
    public RawRendererAdapter gatewayAdapter;

    @Override
    public void onStart() {
        super.onStart();
        AppHandlers appHandlers = this.domain;
        EventDispatcher eventDispatcher;
        // Registers only when a network with a dispatcher is set; otherwise registration waits for
        // setDomain.
        if (appHandlers != null && (eventDispatcher = appHandlers.eventDispatcher) != null) {
            eventDispatcher.register(this, null, -1L);
        }
    }

    /**
     * Both strings go to the builder with -1 in the slot before each. OK runs onClickListener and
     * Cancel has no listener. An optional view is put inside the dialog, which is shown under the
     * tag gatewayDialog.
     */
    public void showConfirmDialog(String str, String str2, View view, DialogInterface.OnClickListener onClickListener) {
        Casa casa = Casa.instance;
        AlertDialog.Builder builder = UiUtils.createDialogBuilder(casa, -1, str, -1, str2,
                R.string.btn_ok,
                onClickListener, R.string.btn_cancel, null);
        if (view != null) {
            builder.setView(view);
        }
        UiUtils.showDialog(casa, "gatewayDialog", builder, true);
    }

    public void sendRequest(AccessRole accessRole, BooleanCallback booleanCallback) {
        Network2 network2 = this.domain;
        // Without a gateway on the controller no role request is made, and the callback is
        // answered false at once.
        if (network2.controller.gateway != null) {
            network2.requestRole(accessRole, booleanCallback);
        } else {
            booleanCallback.onResult(false);
        }
    }

    public void setDomain(Network2 network2) {
        // Removes this page from the old network's listeners before switching, so events from a
        // replaced network stop arriving. Passing null only unregisters.
        AppHandlers previous = this.domain;
        if (previous != null) {
            previous.removeListener(this);
        }
        this.domain = network2;
        Network2 current = this.domain;
        if (current != null) {
            EventDispatcher eventDispatcher = current.eventDispatcher;
            if (eventDispatcher != null) {
                eventDispatcher.register(this, null, -1L);
            }
        }
    }

    /**
     * Returning null leaves the adapter without a placeholder. Subclasses override this to give it
     * one.
     */
    public EmptyListItem createDomainFilter() {
        return null;
    }

    public abstract RendererRegistry<?> createAdapterSource();

    public abstract void refreshContent();

    public abstract void reloadContent();

    @Override
    public void onNetworkChanged(Network2 network2) {
        refreshContent();
    }

    @Override
    public void onNetworkUpdated(Network2 network2) {
        refreshContent();
    }

    @Override
    public void onPopupLayout() {
        View view = getView();
        if (view == null) {
            return;
        }
        // Relies on the layout inflated in createChildView, which holds R.id.gateway_list.
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.gateway_list);
        RendererRegistry<?> createAdapterSource = createAdapterSource();
        this.gatewayAdapter = new RawRendererAdapter(createAdapterSource);
        EmptyListItem createDomainFilter = createDomainFilter();
        if (createDomainFilter != null) {
            BaseRendererAdapter baseAdapter = this.gatewayAdapter;
            // A placeholder also needs its renderer, so EmptyListItem is mapped to
            // EmptyListRenderer in the adapter's registry.
            baseAdapter.placeholder = createDomainFilter;
            baseAdapter.renderers.renderers.put(EmptyListItem.class, EmptyListRenderer.class);
        }
        // Walks backwards so that a removal does not shift indices still to be visited. Clearing
        // old dividers keeps repeated layouts from stacking extra dividers.
        for (int i = recyclerView.getItemDecorationCount() - 1; i >= 0; i--) {
            if (recyclerView.getItemDecorationAt(i) instanceof DividerDecoration) {
                recyclerView.removeItemDecorationAt(i);
            }
        }
        // The divider is given the view type that the registry assigns to SectionFooter.
        recyclerView.addItemDecoration(new DividerDecoration(recyclerView.getContext(), 1, createAdapterSource.getViewType(SectionFooter.class)));
        recyclerView.setAdapter(this.gatewayAdapter);
    }

    @Override
    public boolean updateNavigation(boolean completed) {
        // Content reloads only when the base class accepts the navigation update.
        if (!super.updateNavigation(completed)) {
            return false;
        }
        reloadContent();
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        AppHandlers appHandlers = this.domain;
        if (appHandlers != null) {
            appHandlers.removeListener(this);
        }
    }

    @Override
    public View createChildView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Log2.debug(this + "onCreateView ");
        return layoutInflater.inflate(R.layout.rigado_page, viewGroup, false);
    }
}
