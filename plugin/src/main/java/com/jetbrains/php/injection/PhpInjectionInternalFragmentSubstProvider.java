package com.jetbrains.php.injection;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.Trinity;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides substitution rules for elements extracted into injected fragments.
 */
public interface PhpInjectionInternalFragmentSubstProvider {
  /**
   * Extension point through which plugins add substitution rules; each registered implementation
   * is looked up by this identifier, so changing the string disconnects every existing
   * registration.
   */
  ExtensionPointName<PhpInjectionInternalFragmentSubstProvider> EP_NAME = ExtensionPointName.create("com.jetbrains.php.injectionInternalFragmentSubstProvider");

  /**
   * Returns substitution locations for a given fragment (if any are available)
   * @param project current project
   * @param containingExpressionNode node the fragment is extracted from
   * @param fragment the fragment to compute substitutions for
   * @param injectedLanguage injected language
   */
  @Nullable
  Collection<Trinity<String, String, TextRange>> getInternalFragmentsSubstitutions(@NotNull Project project,
                                                                                   @NotNull ASTNode containingExpressionNode,
                                                                                   @NotNull Trinity<String, String, TextRange> fragment,
                                                                                   @NotNull Language injectedLanguage);
}
