/*
 * Links PHP classes and their PHPUnit tests by naming convention and by doc-comment references. A
 * class Foo maps to the indexed classes named FooTest, and a test class FooTest maps back to
 * classes named Foo. References found in doc comments are also followed: the element right after
 * each referring doc comment counts as a tested subject. isTest decides by the containing file's
 * name.
 */
package com.jetbrains.php.phpunit;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.testIntegration.TestFinder;
import com.intellij.util.Query;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public class PhpTestFinder implements TestFinder {
    /**
     * The lookup is not strict: the element itself is returned if it is a named PHP element,
     * otherwise its nearest such ancestor.
     */
    public PsiElement findSourceElement(@NotNull final PsiElement from) {
        return PsiTreeUtil.getParentOfType(from, PhpNamedElement.class, false);
    }

    @NotNull
    public Collection<PsiElement> findTestsForClass(@NotNull final PsiElement element) {
        final PhpClass c = PsiTreeUtil.getStubOrPsiParentOfType(element, PhpClass.class);
        Collection<? extends PsiElement> result;
        // For class Foo, every indexed class named FooTest is returned; an empty set comes back
        // when there is no enclosing class or nothing matches.
        if (c != null && (result = PhpIndex.getInstance(c.getProject()).getClassesByName(c.getName() + "Test")).size() > 0) {
          return (Collection<PsiElement>)result;
        }
        return Collections.emptySet();
    }

    @NotNull
  public Collection<PsiElement> findClassesForTest(@NotNull PsiElement element) {
    final Collection<PsiElement> testClasses = new ArrayList<PsiElement>();
    // Doc-comment references to the enclosing test method are collected first.
    final Method method = PsiTreeUtil.getStubOrPsiParentOfType(element, Method.class);
    if (method != null) {
      testClasses.addAll(findTestSubjectsByTag(method));
    }

    final PhpClass c = PsiTreeUtil.getStubOrPsiParentOfType(element, PhpClass.class);
    String name;
    Collection<? extends PsiElement> result;
    // Names shorter than four characters cannot carry the "Test" suffix, so these, and elements
    // outside any class, return an empty set.
    if ((c == null) || ((name = c.getName()).length() < 4)) {
      return Collections.emptySet();
    }
    // strip the trailing "Test" suffix to get the tested class name
    else if (!name.endsWith("Test") || (result = PhpIndex.getInstance(c.getProject()).getClassesByName(name.substring(0, name.length() - "test".length()))).size() < 1) {
      // Class-level doc references are the fallback when the name lacks the suffix or no class matches the stripped name.
      testClasses.addAll(findTestSubjectsByTag(c));
      return testClasses;
    } else {
      return (Collection<PsiElement>)result;
    }
  }

  /**
   * For every doc-comment reference to the element, takes the PSI sibling following that comment
   * as the test subject; a missing sibling is skipped.
   */
  public Collection<? extends PsiElement> findTestSubjectsByTag(@NotNull PsiElement element) {
    final Collection<PsiElement> testSubjects = new ArrayList<PsiElement>();

    // Every reference to the element is searched, but only those that are PHPDoc references are
    // used.
    final Query<PsiReference> refs = ReferencesSearch.search(element);
    for (final PsiReference ref : refs) {
      if (ref instanceof PhpDocRef) {
        final PhpDocComment docComment = PsiTreeUtil.getStubOrPsiParentOfType(ref.getElement(), PhpDocComment.class);

        if (docComment != null) {
          PsiElement toGo = docComment.getNextPsiSibling();

          if (toGo != null) {
            testSubjects.add(toGo);
          }
        }
      }
    }

    return testSubjects;
  }

  public boolean isTest(@NotNull PsiElement element) {
    final PsiFile containingFile = element.getContainingFile();
    // The name check is case-sensitive: "FooTest.php" counts, but "footest.php" does not.
    return (containingFile instanceof PhpPsiElement) && (containingFile.getName().contains("Test"));
  }
}
