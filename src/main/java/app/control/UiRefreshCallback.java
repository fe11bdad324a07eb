/*
 * Ignores both the result code and the data. In every case it posts a UiRefreshRunnable for the
 * domain's UI onto the UI thread through that UI's activity.
 */
package app.control;

import veldenia.ambi.model.Domain;
import veldenia.ambi.pages.UI;

import app.core.pages.UiRefreshRunnable;
import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;

public final class UiRefreshCallback implements ResultCallback {
  public final Domain domain;

  @Override
  public final void onResult(ResultCode resultCode, Object o) {
    UI ui = domain.casa.ui;
    ui.activity.runOnUiThread(new UiRefreshRunnable(ui));
  }

  public UiRefreshCallback(Domain domain) {
    this.domain = domain;
  }
}
