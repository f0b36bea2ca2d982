/*
 * Navigates between PHP source code and its tests by asking every test framework descriptor and
 * merging their answers. Each query first lifts the given element to the nearest enclosing class
 * or method, or the element itself if it is one. For a method, when no descriptor finds a match,
 * the search falls back to the method's containing class. isTest counts a concrete class as a test
 * when any descriptor accepts its name, and a method when its containing class is a test.
 */
package com.jetbrains.php.phpunit;

import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.testIntegration.TestFinder;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.testFramework.PhpTestDescriptor;
import com.jetbrains.php.testFramework.PhpTestFrameworkType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class PhpTestFinder implements TestFinder {

  /**
   * Computed once when the class initializes, so this list is a snapshot of the framework types
   * known at that moment.
   */
  private static final List<PhpTestDescriptor> DESCRIPTORS =
    ContainerUtil.map(PhpTestFrameworkType.getTestFrameworkTypes(), PhpTestFrameworkType::getDescriptor);

  @Override
  public PhpNamedElement findSourceElement(@NotNull PsiElement from) {
    // The element itself counts when it is a class or method; null comes back when neither
    // encloses it, which makes every query below return an empty or false result.
    return (PhpNamedElement)PsiTreeUtil.getNonStrictParentOfType(from, new Class[]{PhpClass.class, Method.class});
  }

  @NotNull
  @Override
  public Collection<PsiElement> findTestsForClass(@NotNull PsiElement element) {
    PhpNamedElement source = findSourceElement(element);

    if (source instanceof Method) {
      Collection<PsiElement> tests = flatFromDescriptors((PhpTestDescriptor descriptor) -> descriptor.findTests((Method)source));
      PhpClass cls = ((Method)source).getContainingClass();

      // Example: a method with no matching tests yields the tests found for its whole class, as
      // long as the method belongs to a class.
      if (tests.isEmpty() && cls != null) {
        return findTestsForClass(cls);
      }

      return tests;
    }

    if (source instanceof PhpClass) {
      return flatFromDescriptors((PhpTestDescriptor descriptor) -> descriptor.findTests((PhpClass)source));
    }

    return Collections.emptySet();
  }

  @NotNull
  @Override
  public Collection<PsiElement> findClassesForTest(@NotNull PsiElement element) {
    PhpNamedElement source = findSourceElement(element);

    if (source instanceof Method) {
      Collection<PsiElement> methods = flatFromDescriptors((PhpTestDescriptor descriptor) -> descriptor.findMethods((Method)source));
      PhpClass cls = ((Method)source).getContainingClass();

      if (methods.isEmpty() && cls != null) {
        // Same fallback as for tests: a method with no matching source methods yields the results
        // for its containing class.
        return findClassesForTest(cls);
      }

      return methods;
    }

    if (source instanceof PhpClass) {
      String name = source.getName();
      return flatFromDescriptors((PhpTestDescriptor descriptor) -> descriptor.findClasses((PhpClass)source, name));
    }

    return Collections.emptySet();
  }

  @Override
  public boolean isTest(@NotNull PsiElement element) {
    PhpNamedElement source = findSourceElement(element);

    if (source instanceof PhpClass) {
      PhpClass testClass = (PhpClass)source;

      // Interfaces, abstract classes and traits are never tests, whatever their name.
      if (testClass.isInterface() || testClass.isAbstract() || testClass.isTrait()) {
        return false;
      }

      for (PhpTestDescriptor descriptor : DESCRIPTORS) {
        if (descriptor.isTestClassName(testClass.getName())) {
          return true;
        }
      }
    }

    if (source instanceof Method) {
      // PhpDocMethod elements are never treated as tests.
      if (source instanceof PhpDocMethod) {
        return false;
      }

      PhpClass cls = ((Method)source).getContainingClass();

      // A method's answer comes from its class, so a method is a test exactly when its containing
      // class passes the checks above.
      return cls != null && isTest(cls);
    }

    return false;
  }

  @NotNull
  private static <T extends PhpNamedElement> Collection<PsiElement> flatFromDescriptors(
    @NotNull Function<PhpTestDescriptor, Collection<T>> f) {
    // The results from each descriptor are concatenated in DESCRIPTORS order into one list;
    // duplicates found by several descriptors are all kept.
    Collection<? extends PsiElement> result = StreamEx.of(DESCRIPTORS).toFlatList(f);
    return (Collection<PsiElement>)result;
  }
}
