/*
 * Shows a list of help entries in a RecyclerView, with an optional footer that closes the dialog.
 * Callers put a parcelable list of HelpItem under ARG_HELP_ITEMS and a footer flag in the
 * arguments. onViewCreated reads both, maps each item class to its renderer and sets the adapter.
 * HelpItemsBuilder collects TextHelpItem entries and records the widest label, measured with body
 * text settings. A click on the footer or on the container pops the parent back stack.
 */
package veldenia.ambi.ui.help.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import veldenia.ambi.ui.base.fragment.CasaFragmentV2;
import veldenia.ambi.ui.help.items.HelpItem;
import veldenia.ambi.ui.help.items.IconHelpItem;
import veldenia.ambi.ui.help.items.TextHelpItem;
import veldenia.ambi.ui.help.renderer.IconHelpRenderer;
import veldenia.ambi.ui.help.renderer.TextHelpRender;
import veldenia.sylvania.R;

import app.recycler.RendererAdapter;
import app.recycler.renderer.RendererRegistry;
import app.control.Feature;
import app.control.Profile;
import app.ui.base.ScreenViewModel;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Dialog fragment handling generic help texts.
 */
public class HelpDialogFragment extends CasaFragmentV2 {
  @BindView(R.id.help_list_items)
  public RecyclerView listView;
  @BindView(R.id.footer)
  public FrameLayout footer;
  @BindView(R.id.cancel_icon)
  public ImageView cancelView;

  /**
   * This field is read in onViewCreated only when the footer is shown.
   */
  public final Feature.HelpListener helpListener;
  /**
   * Bundle key for the footer flag; if the key is absent, no footer is shown.
   */
  private static final String ARG_SHOW_FOOTER = "HelpDialogFragment.ARG_SHOW_FOOTER";
  /**
   * Bundle key for the ArrayList of HelpItem to display.
   */
  public static final String ARG_HELP_ITEMS = "HelpDialogFragment.ARG_HELP_ITEMS";


  public HelpDialogFragment(Feature.HelpListener helpListener) {
    this.helpListener = helpListener;
  }

  /**
   * Passes a null listener, so an instance built this way must not be shown with the footer flag
   * set.
   */
  public HelpDialogFragment() {
    this(null);
  }

  @Override
  public int getLayoutId() {
    return R.layout.fragment_help;
  }

  @Override
  public ViewModel createViewModel() {
    // A ViewModelProvider lookup with the default key: an existing ScreenViewModel in this
    // fragment's store is reused, and otherwise the default factory creates one and stores it.
    ViewModelStore store = getViewModelStore();
    ViewModelProvider.Factory factory = getDefaultViewModelProviderFactory();
    ViewModel model = new ViewModelProvider(store, factory).get(ScreenViewModel.class);
    return (ScreenViewModel) model;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    List<HelpItem> items;
    // Arguments are required: a fragment created without setArguments throws NullPointerException
    // here.
    Bundle args = Objects.requireNonNull(getArguments());

    items = args.getParcelableArrayList(ARG_HELP_ITEMS);
    // A missing list is replaced by an empty one, so the adapter always receives a non-null list.
    items = items != null ? items : Collections.emptyList();

    // Keys are item classes and values are renderer classes; LinkedHashMap keeps the registration
    // order, text first and then icon.
    Map map = new LinkedHashMap<>();
    map.put(TextHelpItem.class, TextHelpRender.class);
    map.put(IconHelpItem.class, IconHelpRenderer.class);
    RendererRegistry registry = new RendererRegistry<>(map, null);
    RendererAdapter adapter = new RendererAdapter(registry, items);
    listView.setAdapter(adapter);

    // Footer visibility follows the flag, and GONE also removes the footer from the layout.
    boolean showFooter = args.getBoolean(ARG_SHOW_FOOTER, false);
    if (showFooter) {
      footer.setVisibility(View.VISIBLE);
    } else {
      footer.setVisibility(View.GONE);
    }
    // On Occhio we need a white cancel view icon.
    if (showFooter && helpListener.feature == Profile.Vendor.Occhio) {
      cancelView.setColorFilter(UiUtils.getColor(requireContext(), R.color.white));
      cancelView.setVisibility(View.VISIBLE);
    } else {
      // The cancel icon is hidden whenever the footer is hidden or the vendor differs, so the
      // white tint appears only when both conditions hold.
      cancelView.setVisibility(View.GONE);
    }
  }

  @OnClick(R.id.footer)
  public void onFooterClicked() {
    // Pops back to the entry named "Help". Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so
    // that entry is removed together with everything above it, synchronously.
    getParentFragmentManager().popBackStackImmediate("Help", 1);
  }

  @OnClick(R.id.help_container)
  public void onContainerClicked() {
    // Pops only the topmost back-stack entry, synchronously.
    getParentFragmentManager().popBackStackImmediate();
  }

  /**
   * Builder helper class for composing the dialog.
   */
  public static class HelpItemsBuilder {

    /**
     * Grows by one TextHelpItem on each addText call, in call order.
     */
    public ArrayList<HelpItem> items;

    /**
     * A width in pixels. It starts at the icon size and is only ever raised by addText, so it ends
     * as the larger of the icon size and the widest label.
     */
    public int maxWidth;
    public final Paint textPaint;
    public final Context context;
    public final FragmentManager fragmentManager;
    public final Rect textBounds;
    /**
     * Set to false in the constructor and not changed by any code here.
     */
    public boolean measured;

    public HelpItemsBuilder(Context context, FragmentManager fragmentManager) {
      this.textPaint = new TextPaint();
      this.textBounds = new Rect();
      this.measured = false;
      items = new ArrayList<>();

      this.context = context;
      this.fragmentManager = fragmentManager;

      maxWidth = context.getResources().getDimensionPixelSize(
          R.dimen.help_item_icon_size);
      // Labels are measured with the body2 text size and the default typeface, so the widths hold
      // for that text style.
      textPaint.setTextSize(
          context.getResources().getDimensionPixelSize(R.dimen.material_text_body2));
      textPaint.setTypeface(Typeface.DEFAULT);
      textPaint.setStyle(Paint.Style.FILL);
    }

    public HelpItemsBuilder addText(int label, int text) {
      items.add(new TextHelpItem(label, text));

      String string = context.getString(label);
      // Example: with an icon size of 48 px, a label measuring 130 px raises maxWidth to 130, and
      // a later 90 px label leaves it at 130. getTextBounds returns ink bounds, which can be
      // narrower than the advance width.
      textPaint.getTextBounds(string, 0, string.length(), textBounds);
      if (textBounds.width() > maxWidth) {
        maxWidth = textBounds.width();
      }

      // Returning this lets calls be chained.
      return this;
    }
  }
}
