/*
 * A shared callback that logs the intent returned by an activity result, but only when the result
 * code reports success.
 */
package app.pages;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.util.Log2;

public final class ActivityResultLogger implements ActivityResultCallback
{
    public static final ActivityResultLogger INSTANCE = new ActivityResultLogger();

    @Override
    public final void onActivityResult(Object result)
    {
        ActivityResult activityResult = (ActivityResult)result;
        // -1 is Activity.RESULT_OK. Cancelled and other result codes are dropped silently.
        if (activityResult.getResultCode() == -1) // result OK
        {
            Log2.debug("onActivityResult intent = " + activityResult.getData());
        }
    }
}
