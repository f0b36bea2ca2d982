package com.jetbrains.php.lang.diff;

import com.intellij.diff.lang.LangDiffIgnoredRangeProvider;
import com.intellij.lang.Language;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.util.SmartList;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpUseList;

import java.util.List;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Supplies text ranges that a PHP diff can skip: all whitespace, and import use lists that are
 * neither trait imports nor directly inside a Function.
 */
@ApiStatus.Internal
public final class PhpDiffIgnoredRangeProvider extends LangDiffIgnoredRangeProvider {
  @Override
  public @NotNull String getDescription() {
    return PhpBundle.message("ignore.imports.and.formatting");
  }

  @Override
  @VisibleForTesting
  public boolean accepts(@NotNull Project project, @NotNull Language language) {
    return language.is(PhpLanguage.INSTANCE);
  }

  @VisibleForTesting
  @Override
  public @NotNull List<TextRange> computeIgnoredRanges(@NotNull Project p, @NotNull CharSequence text, @NotNull Language l) {
    // Builds a throwaway PHP file from the given text, so the returned ranges are offsets into
    // that text. PSI creation and traversal run under read access.
    return ReadAction.compute(() -> {
      PhpFile file = (PhpFile)PsiFileFactory.getInstance(p).createFileFromText("diff.php", PhpFileType.INSTANCE, text);
      List<TextRange> result = new SmartList<>();

      file.accept(new PsiRecursiveElementWalkingVisitor() {
        @Override
        public void visitElement(@NotNull PsiElement element) {
          // Empty elements add no range and have nothing to walk into.
          if (element.getTextLength() == 0) {
            return;
          }

          // An ignored element's whole range is added and its children are not visited, so the
          // ranges never nest.
          if (isIgnored(element)) {
            result.add(element.getTextRange());
          }
          else {
            super.visitElement(element);
          }
        }

        private static boolean isIgnored(PsiElement element) {
          if (element instanceof PsiWhiteSpace) {
            return true;
          }

          // Trait use lists and use lists whose parent is a Function are kept, so edits to them
          // still count as changes.
          if (element instanceof PhpUseList u &&
              (!u.isTraitImport() &&
               !(element.getParent() instanceof Function))) {
            return true;
          }

          return false;
        }
      });
      return result;
    });
  }
}
