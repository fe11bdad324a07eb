package veldenia.core.gcm;

import veldenia.ambi.gcm.Gcm;
import veldenia.ambi.model.Domain;

import app.util.Log2;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Receives the FCM token that Gcm.onStart asks for. The token is kept on Gcm and becomes the
 * domain's token, which the logins and network exports send to the cloud; the settings are saved
 * when it changed.
 */
public final class TokenListener implements OnCompleteListener<String> {
    public final Gcm gcm;

    public TokenListener(Gcm gcm) {
        this.gcm = gcm;
    }

    @Override
    public void onComplete(Task<String> task) {
        if (!task.isSuccessful()) {
            Log2.info("FCM token failed: " + task.getException());
            return;
        }
        String token = task.getResult();
        gcm.token = token;
        Domain domain = gcm.domain;
        if (token != null && !token.equals(domain.token)) {
            domain.token = token;
            domain.save();
        }
    }
}
