package app.control;

import java.util.Iterator;
import java.util.List;

/**
 * Passes the same value to every ChangeCallback, in list order, iterating the list it was given.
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
     ((ChangeCallback) it.next()).onChange(z);
   }
 }

 public ListNotifier(List list, boolean z) {
   this.callbacks = list;
   this.notifyValue = z;
 }
}
