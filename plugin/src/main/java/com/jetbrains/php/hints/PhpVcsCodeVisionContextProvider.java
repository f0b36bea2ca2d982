/*
 * Tells the VCS code vision which PHP elements get a hint: named classes other than aliases, plus
 * functions and methods that are not closures, fake renameable elements or doc-declared methods.
 * Clicks on the hint are ignored.
 */
package com.jetbrains.php.hints;

import com.intellij.codeInsight.hints.VcsCodeVisionLanguageContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.RenameableFakePsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassAlias;

import java.awt.event.MouseEvent;

import org.jetbrains.annotations.NotNull;

public class PhpVcsCodeVisionContextProvider implements VcsCodeVisionLanguageContext {

  @Override
  public boolean isAccepted(@NotNull PsiElement element) {
    // The class check excludes anonymous classes and aliases, and the function check covers
    // methods too, since Method elements are Functions here.
    return element instanceof PhpClass && !((PhpClass)element).isAnonymous() && !(element instanceof PhpClassAlias)
           || element instanceof Function && !((Function)element).isClosure() &&
              !(element instanceof RenameableFakePsiElement) &&
              !(element instanceof PhpDocMethod);
  }

  @Override
  public void handleClick(@NotNull MouseEvent mouseEvent,
                          @NotNull Editor editor,
                          @NotNull PsiElement element) {
  }
}
