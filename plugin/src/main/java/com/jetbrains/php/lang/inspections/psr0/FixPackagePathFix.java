/*
 * Offers to move the PHP namespace that encloses a flagged element to the package named when the
 * fix was made, using the namespace move refactoring. The displayed name shows the old and new
 * package, with the root namespace shown as a backslash. Applying runs the full move processor
 * outside a write action, while the preview only rewrites the namespace declaration in the preview
 * copy and reports a diff.
 */
package com.jetbrains.php.lang.inspections.psr0;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.refactoring.move.namespace.PhpMoveNamespaceProcessor;
import com.jetbrains.php.refactoring.move.namespace.PhpMoveNamespaceUsage;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

class FixPackagePathFix implements LocalQuickFix {
  private final String myNewPackage;
  private String myOldPackage;

  FixPackagePathFix(String newPackage, String oldPackage) {
    myNewPackage = newPackage;
    myOldPackage = oldPackage;
  }

  @Override
  public @NotNull String getName() {
    return PhpBundle.message("fix.package.text", fixName(myOldPackage), fixName(myNewPackage));
  }

  private static @NlsSafe @NotNull String fixName(@NlsSafe @NotNull String name) {
    // An empty name stands for the root namespace, so old "" and new "App\Models" read as "\" and
    // "App\Models" in the fix text.
    return StringUtil.isEmpty(name) ? "\\" : name;
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("fix.package.text.family");
  }

  @Override
  public boolean startInWriteAction() {
    // applyFix is not wrapped in a write action, so the move processor it runs is started outside
    // one.
    return false;
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    // Only the innermost enclosing namespace is moved; an element outside any namespace leaves the
    // fix doing nothing.
    PhpNamespace phpNamespace = PhpPsiUtil.getParentOfClass(descriptor.getPsiElement(), PhpNamespace.class);
    if (phpNamespace != null) {
      new PhpMoveNamespaceProcessor(project, Collections.singletonList(phpNamespace), myNewPackage, Collections.emptyMap(), false, false) {
      }.run();
    }
  }

  @Override
  public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
    PhpNamespace phpNamespace = PhpPsiUtil.getParentOfClass(previewDescriptor.getPsiElement(), PhpNamespace.class);
    if (phpNamespace == null) {
      return IntentionPreviewInfo.EMPTY;
    }
    // The preview renames just the declaration, without the usage search the real move performs,
    // and DIFF asks the IDE to show the resulting text change.
    new PhpMoveNamespaceUsage.PhpMoveNamespaceDeclaration(phpNamespace, myNewPackage, null).moveNamespace();
    return IntentionPreviewInfo.DIFF;
  }
}
