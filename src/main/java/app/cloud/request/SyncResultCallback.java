/*
 * Finishes a sync of the domain's SparseStore. On ResultOk it resets entries in sync state 2 and
 * commits the store; on any other code it calls discardAll. The same code and value are then
 * passed to the wrapped callback unchanged.
 */
package app.cloud.request;

import app.control.SparseStore;

import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.model.Domain;

public final class SyncResultCallback implements ResultCallback {
  public final CloudConnector connector;
  public final ResultCallback callback;

  public SyncResultCallback(CloudConnector connector, ResultCallback callback) {
    this.connector = connector;
    this.callback = callback;
  }

  @Override
  public final void onResult(ResultCode code, Object value) {
    CloudConnector connector = this.connector;
    ResultCallback callback = this.callback;
    Domain domain = connector.domain;
    if (code == ResultCode.ResultOk) {
      SparseStore store = domain.sparseStore;
      // size is read once before the loop, which only changes entry states and never adds or
      // removes entries.
      int size = store.entries.size();
      // entries in state 2 go back to state 0 and mark the store as changed
      for (int index = 0; index < size; index++) {
        SparseStore.Entry entry = store.entries.valueAt(index);
        if (entry != null && entry.syncState == 2) {
          entry.syncState = 0;
          store.changed = true;
        }
      }
      // commit runs after the loop whether or not any entry was reset.
      store.commit();
    } else {
      domain.sparseStore.discardAll();
    }
    if (callback != null) {
      // Runs only after the store has been committed or discarded.
      callback.onResult(code, value);
    }
  }
}
