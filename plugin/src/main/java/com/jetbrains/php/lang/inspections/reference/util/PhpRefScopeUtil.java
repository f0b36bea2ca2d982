package com.jetbrains.php.lang.inspections.reference.util;

import com.intellij.analysis.AnalysisScope;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.DelegatingGlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScope;
import com.jetbrains.php.config.library.PhpEmbeddedStubsNotificationProvider;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Scopes of the unused declaration analysis. */
public final class PhpRefScopeUtil {
  private PhpRefScopeUtil() {
  }

  /** Whether the analysis scope covers the whole project, so that no usage can lie outside the graph. */
  public static boolean containsProjectScope(@NotNull Project project, @Nullable AnalysisScope scope) {
    return scope != null && scope.getProject() == project && scope.getScopeType() == AnalysisScope.PROJECT;
  }

  /** A file of the PHP runtime stubs bundled with the plug-in. */
  public static boolean isByBuiltInLibrary(@NotNull VirtualFile file) {
    return PhpEmbeddedStubsNotificationProvider.isStubsFile(file);
  }

  /** The scope to look for usages in: the given one without the bundled runtime stubs, which use nothing of the project. */
  public static @NotNull GlobalSearchScope getReferencesSearchScope(@NotNull GlobalSearchScope scope) {
    return new DelegatingGlobalSearchScope(scope) {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        return super.contains(file) && !isByBuiltInLibrary(file);
      }
    };
  }
}
