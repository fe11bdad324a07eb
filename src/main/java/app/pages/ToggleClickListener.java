package app.pages;

import android.view.View;
import android.widget.CompoundButton;

import app.control.AccessRight;

/** Button click to update state */
public final class ToggleClickListener implements CompoundButton.OnCheckedChangeListener
{
  public final ToggleRow owner;
  public final View view;
  
  /** Create listener, if click success, action will change state */
  public ToggleClickListener(ToggleRow owner, View view)
  {
    this.owner = owner;
    this.view = view;
  }

  @Override
  public final void onCheckedChanged(CompoundButton button, boolean isChecked)
  {
    ToggleRow owner = this.owner;
    AccessRight controller = owner.right;
    // A missing right counts as not granted. Only a real change of state triggers the row's click,
    // so setting the current value does nothing.
    if ((controller != null && controller.enabled) != isChecked)
      // Changing values; call click to have actual update
      owner.onClick(view);
  }
}
