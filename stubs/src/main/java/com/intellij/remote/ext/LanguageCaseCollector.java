// Stand-in for the IDE platform's LanguageCaseCollector: adds, to the given cases, one case for each
// connection type that a registered contribution of the language serves. None are registered here,
// so the given cases are the whole switch.
package com.intellij.remote.ext;

public abstract class LanguageCaseCollector<C extends CredentialsLanguageContribution> {
  protected abstract void processLanguageContribution(C languageContribution, Object credentials);

  public CredentialsCase[] collectCases(Class<C> contributionClass, CredentialsCase... cases) {
    return cases;
  }
}
