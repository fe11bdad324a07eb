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
   List list = this.callbacks;
   boolean z = this.notifyValue;
   Iterator it = list.iterator();
   while (it.hasNext()) {
     ((BooleanCallback) it.next()).onResult(z);
   }
 }

 public ListNotifier(List list, boolean z) {
   this.callbacks = list;
   this.notifyValue = z;
 }
}
