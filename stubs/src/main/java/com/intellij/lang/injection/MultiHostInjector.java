// Stand-in for the IDE platform's MultiHostInjector: puts code of another language into the hosts of the elements it names.
package com.intellij.lang.injection;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface MultiHostInjector {
  ExtensionPointName<MultiHostInjector> MULTIHOST_INJECTOR_EP_NAME = ExtensionPointName.create("com.intellij.multiHostInjector");

  void getLanguagesToInject(@NotNull MultiHostRegistrar registrar, @NotNull PsiElement context);

  @NotNull
  List<? extends Class<? extends PsiElement>> elementsToInjectIn();
}
