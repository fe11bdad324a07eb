/*
 * Provider that builds a new connector on each get() call from the Casa's lifecycle, the Casa
 * itself, a ConnectivityManager and a Domain, each taken from its own provider.
 */
package app.cloud.request;

import android.net.ConnectivityManager;

import core.app.App;

import veldenia.ambi.gateway.cloud.RigadoConnector;
import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;

import javax.inject.Provider;

public final class RigadoConnectorFactory implements Provider {
  public final Provider<App> appProvider;
  public final Provider<Casa> casaProvider;
  public final Provider<ConnectivityManager> connectivityProvider;
  public final Provider<Domain> domainProvider;

  public RigadoConnectorFactory(Provider<App> appProvider, Provider<Casa> casaProvider,
      Provider<ConnectivityManager> connectivityProvider, Provider<Domain> domainProvider) {
    this.appProvider = appProvider;
    this.casaProvider = casaProvider;
    this.connectivityProvider = connectivityProvider;
    this.domainProvider = domainProvider;
  }

  @Override
  public Object get() {
    // casaProvider is queried twice, once for the lifecycle and once for the Casa argument; both
    // are the same object only if that provider returns one instance.
    return new RigadoConnector(casaProvider.get().getLifecycle(), casaProvider.get(),
        connectivityProvider.get(), domainProvider.get());
  }
}
