// Stand-in for the IDE platform's PsiDocumentationTargetProvider: the documentation targets of a PSI element.
package com.intellij.platform.backend.documentation;

import com.intellij.psi.PsiElement;
import java.util.List;
import org.jetbrains.annotations.Nullable;

public interface PsiDocumentationTargetProvider {
  @Nullable DocumentationTarget documentationTarget(PsiElement element, @Nullable PsiElement originalElement);

  /** Every target of the element; by default the one target, if any. */
  default List<? extends DocumentationTarget> documentationTargets(PsiElement element, @Nullable PsiElement originalElement) {
    DocumentationTarget target = documentationTarget(element, originalElement);
    return target == null ? List.of() : List.of(target);
  }
}
