// Stand-in for the IntelliLang plugin's BaseInjection: one configured injection (which language goes where).
package org.intellij.plugins.intelliLang.inject.config;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public class BaseInjection {
  private final String mySupportId;
  private String myInjectedLanguageId = "";

  public BaseInjection(@NotNull String supportId) {
    mySupportId = supportId;
  }

  public @NotNull String getSupportId() {
    return mySupportId;
  }

  public @NotNull String getInjectedLanguageId() {
    return myInjectedLanguageId;
  }

  public void setInjectedLanguageId(@NotNull String injectedLanguageId) {
    myInjectedLanguageId = injectedLanguageId;
  }

  /** Whether the injection's places take the element; no places are configured here, so none. */
  public boolean acceptsPsiElement(PsiElement element) {
    return false;
  }
}
