/*
 * Pairs classes with their tests by a naming convention. A test's name is the class name plus one
 * of the suffixes that the subclass supplies. Both directions look names up in the project's PHP
 * index. findClasses strips each matching suffix from the test name, and findTests appends each
 * suffix to the class name.
 */
package com.jetbrains.php.testFramework;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.Collection;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public abstract class PhpSuffixBasedTestDescriptor implements PhpTestDescriptor {

  @NotNull
  @Override
  public Collection<PhpClass> findTests(final @NotNull PhpClass clazz) {
    final PhpIndex phpIndex = PhpIndex.getInstance(clazz.getProject());
    final String className = clazz.getName();
    // With the suffixes "Test" and "Spec", class Foo looks up FooTest and FooSpec. The matches for
    // all suffixes are joined into one list.
    final Collection<PhpClass> result = getNameSuffixes().stream()
                                                         .flatMap((suffix) -> phpIndex.getClassesByName(className + suffix).stream())
                                                         .collect(Collectors.toList());
    return result;
  }


  @NotNull
  @Override
  public Collection<PhpClass> findClasses(final @NotNull PhpClass test, final @NotNull String testName) {
    final PhpIndex phpIndex = PhpIndex.getInstance(test.getProject());

    // Works from testName, not from the test class's own name. "BarUnitTest" with the suffixes
    // "Test" and "UnitTest" queries both "BarUnit" and "Bar".
    final Collection<PhpClass> result = getNameSuffixes().stream()
                                                         .filter((suffix) -> StringUtil.endsWith(testName, suffix))
                                                         .flatMap((suffix) -> phpIndex.getClassesByName(testName.substring(0, testName.length() - suffix.length()))
                                                                                      .stream())
                                                         .collect(Collectors.toList());
    return result;
  }

  @Override
  public boolean isTestClassName(@NotNull String name) {
    // Returns on the first suffix that matches. With no suffixes, every name is rejected.
    for (String suffix : getNameSuffixes()) {
      if (StringUtil.endsWith(name, suffix))
        return true;
    }
    return false;
  }

  @NotNull
  protected abstract Collection<String> getNameSuffixes();
}
