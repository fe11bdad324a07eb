/*
 * Holds a feedback key, value and flag so that a later run can pass them, with null as the last
 * argument, to FeedbackFragment.submitFeedback.
 */
package app.pages;

public final class DelayedKeyCall implements Runnable {
   public final FeedbackFragment page;
   public final String key;
   public final String value;
   public final boolean flag;

   @Override
   public final void run() {
      this.page.submitFeedback(this.key, this.value, this.flag, null);
   }

   public DelayedKeyCall(FeedbackFragment page, String key, String value, boolean flag) {
      this.page = page;
      this.key = key;
      this.value = value;
      this.flag = flag;
   }
}
