package core.app;

import android.app.Application;

import veldenia.ambi.gcm.GcmListenerService;
import veldenia.core.util.FileProvider;

import dagger.android.AndroidInjector;
import dagger.android.HasAndroidInjector;

/**
 * The application. It is the injector that AndroidInjection asks for when GcmListenerService is
 * created: the service gets its FileProvider.
 */
public class App extends Application implements HasAndroidInjector {
    @Override
    public AndroidInjector<Object> androidInjector() {
        return instance -> {
            if (instance instanceof GcmListenerService) {
                ((GcmListenerService) instance).fileProvider = new FileProvider();
            }
        };
    }
}
