package com.jetbrains.php.lang.inspections.deadcode.local;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import org.jetbrains.annotations.NotNull;

import java.util.function.BiConsumer;

/**
 * Maps a candidate declaration to the element whose usages are searched and the element that is highlighted (its name);
 * magic methods, which the runtime calls, and anonymous classes are left out.
 */
public class PhpUnusedSymbolsFilterVisitor extends PsiElementVisitor {
  private final BiConsumer<PsiElement, PsiElement> myConsumer;

  public PhpUnusedSymbolsFilterVisitor(@NotNull BiConsumer<PsiElement, PsiElement> consumer) {
    myConsumer = consumer;
  }

  @Override
  public void visitElement(@NotNull PsiElement element) {
    if (!(element instanceof PhpNamedElement named)) return;
    if (named instanceof Method method && PhpLangUtil.isMagicMethod(method.getName())) return;
    if (named instanceof PhpClass phpClass && phpClass.isAnonymous()) return;
    myConsumer.accept(named, named.getNameIdentifier());
  }
}
