/*
 * Shows a scrolling list of fixtures in a popover and reports the one the user taps. A caller
 * fills the page with setItems before showing it. onPopupLayout registers the page for domain
 * events and builds one row per item, marking the current selection. Tapping a row closes the page
 * and hands that row's fixture to the listener. Updates to listed fixtures rebuild the rows, and
 * onStop unregisters the page.
 */
package app.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import app.control.FixtureInfo;
import app.util.Log2;
import app.util.UiUtils;
import app.util.mapper.ParameterKindMapper;
import veldenia.ambi.core.view.roundedimage.RoundedImageView;
import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.ui.Casa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Renders a popover screen that lists fixtures and lets the user pick one.
 * Clicking a row invokes the supplied {@link ItemSelectionListener}.
 */
public class AppearancePage extends Popover {

    public final List<FixtureInfo> items = new ArrayList<>();
    /**
     * Compared by identity with each item when rows are built, so only the same object as a listed
     * entry gets highlighted.
     */
    public FixtureInfo selected;
    public int titleRes;
    public ItemSelectionListener selectionListener;

    public interface ItemSelectionListener {
        void onItemSelected(FixtureInfo info);
    }

    /**
     * Configures the action bar only when the base class reports success. The back button carries
     * the tag "back" and this page as its click listener, which is how onClick tells it apart from
     * a row.
     */
    @Override
    public boolean updateNavigation(boolean isTop) {
        if (super.updateNavigation(isTop)) {
            ActionBarHelper helper = getActionBarController();
            if (helper != null) {
                helper.resetActions(false, this);
                helper.setTitle(titleRes);
                helper.setLeftText(UiUtils.getString(Casa.instance, veldenia.sylvania.R.string.btn_back),
                        "back",
                        UiUtils.getDrawable(Casa.instance, veldenia.sylvania.R.drawable.icon_back),
                        this,
                        Boolean.TRUE);
            }
            return true;
        }
        return false;
    }

    /**
     * Configures this page before showing it.
     *
     * @param selected currently-selected fixture info (may be null)
     * @param title    action-bar title string resource
     * @param ids      IDs to expand into FixtureInfo entries via domain lookup
     * @param listener callback invoked when the user picks an item
     * @param sort     if true, sort items by their natural ordering
     */
    public void setItems(FixtureInfo selected,
                         int title,
                         Iterable<Integer> ids,
                         ItemSelectionListener listener,
                         boolean sort) {
        // Each id is resolved through the domain and appended, so a second call adds to the
        // entries already present.
        for (int id : ids) {
            FixtureInfo info = Casa.instance.domain.getFixtureInfo(id);
            items.add(info);
        }
        if (sort) {
            // Sorts the whole list, including entries from earlier calls, by the fixture info's
            // natural ordering.
            Collections.sort(items);
        }
        this.selected = selected;
        this.titleRes = title;
        this.selectionListener = listener;
    }

    @Override
    public void onStop() {
        super.onStop();
        Casa.instance.domain.removeListener(this);
    }

    @Override
    public void onPopupLayout() {
        EventDispatcher dispatcher = Casa.instance.domain.eventDispatcher;
        if (dispatcher != null) {
            // Registration happens on every layout pass, including reruns from onFixtureInfoChanged; with
            // no dispatcher the page gets no updates.
            dispatcher.register(this, null, -1L);
        }

        // The page's view is a scroll view whose first child holds the rows; if either is absent
        // the rows are not built.
        ScrollView scroller = (ScrollView) getView();
        if (scroller == null) {
            return;
        }
        scroller.setBackgroundColor(
                UiUtils.getColor(Casa.instance, veldenia.sylvania.R.color.lightbackground));
        ViewGroup content = (ViewGroup) scroller.getChildAt(0);
        if (content == null) {
            return;
        }
        // Clearing first lets this method rerun after a fixture change without duplicating rows.
        content.removeAllViews();

        for (FixtureInfo item : items) {
            ViewGroup row = (ViewGroup) Casa.instance.getLayoutInflater().inflate(
                    veldenia.sylvania.R.layout.appearance_item, null);
            FixtureItemHolder holder = new FixtureItemHolder(Casa.instance, row);
            holder.fixture = item;
            holder.subtitle = null;
            holder.bind();
            if (item.isEnOceanSwitch()) {
                TextView label = (TextView) row.findViewById(veldenia.sylvania.R.id.lamp_label);
                // The label comes from a string resource whose name ends in the mapped switch
                // style. getIdentifier yields 0 when no such resource exists, and the label then
                // keeps its bound text.
                int resId = Casa.instance.getResources().getIdentifier(
                        "enocean_switch_style" + ParameterKindMapper.ordinal(item.getSwitchStyle()),
                        "string",
                        "veldenia.sylvania");
                if (resId > 0) {
                    label.setText(resId);
                }
            }
            // Each pass inflates a fresh row, so the border width of the selected row is doubled
            // only once.
            if (selected == item) {
                RoundedImageView icon = (RoundedImageView) row.findViewById(veldenia.sylvania.R.id.lamp_icon);
                icon.setBorderWidth(icon.getBorderWidth() * 2.0f);
                icon.setBorderColor(UiUtils.getColor(Casa.instance, veldenia.sylvania.R.color.secondaryhighlight));
            }
            row.setOnClickListener(this);
            content.addView(row);
        }
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.debug(this + "onCreateView");
        return UiUtils.inflateScrollView(Casa.instance, inflater, container,
                veldenia.sylvania.R.layout.empty, !items.isEmpty());
    }

    @Override
    public void onClick(View view) {
        // An identity check against the literal that updateNavigation passes as the back button's
        // tag.
        if (view.getTag() == "back") {
            UiUtils.closePage(Casa.instance, parentPopover, this);
            return;
        }
        // Views that carry no fixture holder are ignored.
        FixtureItemHolder holder = FixtureItemHolder.fromView(view);
        if (holder == null) {
            return;
        }
        // closePage is called before the listener runs.
        UiUtils.closePage(Casa.instance, parentPopover, this);
        if (selectionListener != null) {
            selectionListener.onItemSelected(holder.fixture);
        }
    }

    @Override
    public void onFixtureInfoChanged(FixtureInfo updated) {
        // Only fixtures in the list, matched by equals, trigger a rebuild, and the rebuild
        // registers with the dispatcher again.
        if (items.contains(updated)) {
            onPopupLayout();
        }
    }
}
