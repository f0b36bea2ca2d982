/*
 * Navigates between PHP classes and their tests by pairing names through the "Test" suffix in the
 * PHP index. findTestsForClass looks up the enclosing class's name plus "Test". When nothing is
 * found, it offers to run a test-generation action and searches again. findClassesForTest goes the
 * other way, and isTest judges by the file name alone.
 */
package com.jetbrains.php.phpunit;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.actionSystem.impl.SimpleDataContext;
import com.intellij.openapi.ui.Messages;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.testIntegration.TestFinder;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public class PhpTestFinder implements TestFinder{
  @Override
  public PsiElement findSourceElement(@NotNull PsiElement from){
    // Passing false lets the element itself match, so a named element is returned as is rather
    // than its parent.
    return PsiTreeUtil.getParentOfType(from, PhpNamedElement.class, false);
  }

  @Override
  @NotNull
  public Collection<PsiElement> findTestsForClass(@NotNull PsiElement element) {
    PhpClass c = PsiTreeUtil.getStubOrPsiParentOfType(element,PhpClass.class);
    if (c != null) {
      Collection<? extends PsiElement> result = null;
      // Loops until the index finds a test class or the user declines; after each generation run
      // the index is queried again.
      while (result == null || result.size() == 0) {
        // For a class named Foo, this looks up every class named FooTest.
        result = PhpIndex.getInstance(c.getProject()).getClassesByName(c.getName()+"Test");
        if (result.size() == 0) {
          // The context carries the class as the PSI element, so the generation action knows which
          // class to create a test for.
          final DataContext context = SimpleDataContext.getSimpleContext(LangDataKeys.PSI_ELEMENT.getName(), c, DataManager
            .getInstance().getDataContextFromFocus().getResult());
          final int r = Messages.showOkCancelDialog(c.getProject(), " Test not found for class " + c.getName()+ "\n" +"Generate test?",
            "Go to Test...", null);
          // cancelled or dialog closed
          if (r == 1 || r == -1) break;
          AnAction action = ActionManager.getInstance().getAction("PHPUnitSkelgen.GenerateTest");
          action.actionPerformed(new AnActionEvent(
            null, context, "", action.getTemplatePresentation().clone(), ActionManager.getInstance(), 0));
        }
      }
      // May be empty if the user declined generation.
      return (Collection<PsiElement>) result;
    }
    return Collections.emptySet();
  }

  @NotNull
  public Collection<PsiElement> findClassesForTest(@NotNull PsiElement element){
    PhpClass c = PsiTreeUtil.getStubOrPsiParentOfType(element,PhpClass.class);
    if (c != null) {
      String name;
      name = c.getName();
      // The "Test" suffix, when present, is stripped from the class name, e.g.
      // "FooTest" looks up "Foo".
      if (name != null && name.endsWith("Test")) {
        Collection<? extends PsiElement> result;
        String name1 = name.substring(0, name.length() - 4);
        result = PhpIndex.getInstance(c.getProject()).getClassesByName(name1);
        return (Collection<PsiElement>) result;
      }
    }
    return Collections.emptySet();
  }

  @Override
  public boolean isTest(@NotNull PsiElement element){
    // Any file whose name contains "Test" counts, e.g. "TestHelpers.php" as well as "FooTest.php".
    return element.getContainingFile().getName().contains("Test");
  }
}
