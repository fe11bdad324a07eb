/*
 * Deferred action for a network list page. When run with the flag set, it selects the network for
 * the stored view; with the flag clear, run does nothing.
 */
package app.pages;

import android.view.View;

/**
 * Show details on given item
 *
 */
public final class ShowViewRunnable implements Runnable
{
  public final NetworkListPage owner;
  public final boolean flag;
  public final View view;

  public ShowViewRunnable(NetworkListPage neightbourNetworkDefault, boolean expanding,
      View v)
  {
    this.owner = neightbourNetworkDefault;
    this.flag = expanding;
    this.view = v;
  }

  @Override
  public final void run()
  {
    NetworkListPage owner = this.owner;
    boolean flag = this.flag;
    View view = this.view;
    if (flag)
      owner.selectNetwork(view);
  }
}
