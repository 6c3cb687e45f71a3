package com.altalin.di;

import io.ktor.client.HttpClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Factory for the relay HttpClient, provided by RelayModule's companion object. Each get() builds
 * a new client; the component keeps the one it shares.
 */
public final class RelayModule_Companion_ProvideRelayHttpClientFactory implements Factory<HttpClient> {
  @Override
  public HttpClient get() {
    return provideRelayHttpClient();
  }

  public static RelayModule_Companion_ProvideRelayHttpClientFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static HttpClient provideRelayHttpClient() {
    return Preconditions.checkNotNullFromProvides(RelayModule.Companion.provideRelayHttpClient());
  }

  private static final class InstanceHolder {
    private static final RelayModule_Companion_ProvideRelayHttpClientFactory INSTANCE = new RelayModule_Companion_ProvideRelayHttpClientFactory();
  }
}
