package app.control;

import app.bluetooth.device.BooleanCallback;

import java.util.Iterator;
import java.util.List;

/**
 * Passes the same value to every BooleanCallback, in list order, iterating the list it was given.
 */
public final class ListNotifier implements Runnable {
 public final List callbacks;
 public final boolean notifyValue;

 @Override
public final void run() {
   Iterator it = this.callbacks.iterator();
   while (it.hasNext()) {
     ((BooleanCallback) it.next()).onResult(this.notifyValue);
   }
 }

 public ListNotifier(List callbacks, boolean notifyValue) {
   this.callbacks = callbacks;
   this.notifyValue = notifyValue;
 }
}
