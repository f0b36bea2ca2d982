/*
 * Picks the class references for the overriding-methods highlighter from the keyword under the
 * caret. For use, only a trait import counts, and the references come from its declarations. For
 * extends or implements, the references come from the clause that holds the keyword, and the class
 * declaring that clause is the one checked. A clause with no class references yields no handler,
 * and so does any other token.
 */
package com.jetbrains.php.codeInsight.highlighting;

import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerBase;
import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerFactoryBase;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;

import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpHighlightOverridingMethodsHandlerFactory extends HighlightUsagesHandlerFactoryBase {

  @Override
  public @Nullable HighlightUsagesHandlerBase createHighlightUsagesHandler(@NotNull Editor editor,
                                                                           @NotNull PsiFile file,
                                                                           @NotNull PsiElement target) {
    if (PhpPsiUtil.isOfType(target, PhpTokenTypes.kwEXTENDS, PhpTokenTypes.kwIMPLEMENTS, PhpTokenTypes.kwUSE)) {
      if (PhpPsiUtil.isOfType(target, PhpTokenTypes.kwUSE)) {
        PhpUseList useList = PhpUseImpl.getUseList(target);

        // A use list that is not a trait import is not handled here.
        if (useList != null && useList.isTraitImport()) {
          PhpUse[] declarations = useList.getDeclarations();

          List<ClassReference> refs = StreamEx.of(declarations)
            .map(PhpUse::getTargetReference)
            .select(ClassReference.class)
            .toList();

          if (!refs.isEmpty()) {
            // A trait use list is expected to sit directly inside its class, and the cast relies
            // on that.
            return new PhpHighlightOverridingMethodsHandler(editor, file, target, (PhpClass)useList.getParent(), refs);
          }
        }
      }
      else {

        PsiElement parent = target.getParent();
        final PsiElement grandParent = parent.getParent();
        // The keyword's parent is the extends or implements list and its grandparent the declaring
        // class; any other shape produces no handler.
        if (grandParent instanceof PhpClass) {
          final PhpClass phpClass = (PhpClass)grandParent;
          if (parent instanceof ExtendsList) {

            final List<ClassReference> references = ((ExtendsList)parent).getReferenceElements();
            if (!references.isEmpty()) {
              return new PhpHighlightOverridingMethodsHandler(editor, file, target, phpClass, references);
            }

          }
          else {

            // Any parent that is not an ExtendsList is treated as the implements list.
            final List<ClassReference> references = ((ImplementsList)parent).getReferenceElements();
            if (!references.isEmpty()) {
              return new PhpHighlightOverridingMethodsHandler(editor, file, target, phpClass, references);
            }
          }
        }
      }
    }

    return null;
  }
}
