/*
 * Renders the row for an EmptyNode. createView binds a button and a label, and onAttach injects
 * the renderer through the host activity's AndroidInjector. bind colors and shows the button and
 * sets a fixed note. The binding routes the button's click to onButtonClicked.
 */
package veldenia.ambi.ui.main.devices.renderer;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import veldenia.sylvania.R;

import app.recycler.renderer.Renderer;
import app.ui.devices.node.EmptyNode;
import app.util.UiUtils;

import dagger.android.AndroidInjector;
import dagger.android.HasAndroidInjector;

import java.util.Objects;

/**
 * Empty item renderer.
 */
public class EmptyViewRenderer extends Renderer {

  @BindView(R.id.unit_empty_button)
  public TextView button;

  @BindView(R.id.unit_empty_label)
  public TextView label;

  @Override
  public View createView(LayoutInflater inflater, ViewGroup parent) {
    View view = inflater.inflate(R.layout.unit_empty_page, parent, false);
    ButterKnife.bind(this, view);
    return view;
  }

  @Override
  public void onAttach(Activity activity) {
    // Attaching succeeds only if the activity implements HasAndroidInjector; any other activity
    // makes it throw.
    if (activity instanceof HasAndroidInjector) {
      final AndroidInjector<Object> injector = ((HasAndroidInjector) activity).androidInjector();
      // A null injector fails here, with a message naming the activity class.
      Objects.requireNonNull(injector, activity.getClass() + ".rendererInjector returned null");
      injector.inject(this);
    } else {
      throw new RuntimeException(activity.getClass().getCanonicalName() + " does not implement"
          + HasAndroidInjector.class.getCanonicalName());
    }
  }

  @Override
  public void bind(Object object) {
    EmptyNode node = (EmptyNode) object;
    // A null object passes the cast, so this check is the point where null is rejected.
    Objects.requireNonNull(node);

    // Every node gets the same text, color and visibility; nothing in the node is read.
    button.setTextColor(UiUtils.getColor(getContext(), R.color.highlightColor));
    button.setVisibility(View.VISIBLE);
    label.setText(R.string.lamps_emptyNote);

  }

  @OnClick(R.id.unit_empty_button)
  public void onButtonClicked() { }

}
