/*
 * Dagger factory for SiteRulesViewModel. Each get call asks both providers for instances and
 * passes them, repository first, to the constructor through newInstance; create only wraps the two
 * providers.
 */
package app.domain.settings;

import dagger.internal.Factory;

import javax.inject.Provider;

import app.core.data.settings.AppSettingsHolder;
import app.browser.data.site.store.DomainSettingsRepository;

public final class SiteRulesViewModel_Factory implements Factory<SiteRulesViewModel> {
  public final Provider<DomainSettingsRepository> storeProvider;

  public final Provider<AppSettingsHolder> settingsProvider;

  public SiteRulesViewModel_Factory(Provider<DomainSettingsRepository> storeProvider,
      Provider<AppSettingsHolder> settingsProvider) {
    this.storeProvider = storeProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public SiteRulesViewModel get() {
    // Both providers are queried on every call, so each get returns a new view model.
    return newInstance(storeProvider.get(), settingsProvider.get());
  }

  public static SiteRulesViewModel_Factory create(
      Provider<DomainSettingsRepository> storeProvider,
      Provider<AppSettingsHolder> settingsProvider) {
    return new SiteRulesViewModel_Factory(storeProvider, settingsProvider);
  }

  public static SiteRulesViewModel newInstance(DomainSettingsRepository store,
      AppSettingsHolder settings) {
    return new SiteRulesViewModel(store, settings);
  }
}
