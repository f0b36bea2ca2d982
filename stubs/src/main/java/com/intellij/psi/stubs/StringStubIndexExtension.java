// Stand-in for the IDE platform's StringStubIndexExtension: a stub index keyed by strings.
package com.intellij.psi.stubs;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public abstract class StringStubIndexExtension<Psi extends PsiElement> implements StubIndexExtension<String, Psi> {
  @Override
  public int getVersion() {
    return 2;
  }

  public Collection<Psi> get(@NotNull String key, @NotNull Project project, @NotNull GlobalSearchScope scope) {
    return StubIndex.getInstance().get(getKey(), key, project, scope);
  }
}
