/*
 * Pairs PHP classes with their PhpSpec spec classes for navigation and test creation. The base
 * class finds candidates through the "Spec" name suffix, and this class then keeps only those
 * whose namespace equals one of the project's configured prefixes joined with the tested class's
 * namespace. Method-level lookups always return nothing. Test creation is offered through a single
 * PhpSpecTestCreateInfo.
 */
package com.jetbrains.php.phpspec;

import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.testFramework.PhpSuffixBasedTestDescriptor;
import com.jetbrains.php.testFramework.PhpTestCreateInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpSpecTestDescriptor extends PhpSuffixBasedTestDescriptor {
  public static final PhpSpecTestDescriptor INSTANCE = new PhpSpecTestDescriptor();
  public static final List<String> SUFFIXES = ContainerUtil.newSmartList("Spec");
  private static final List<PhpTestCreateInfo> TEST_CREATE_INFOS;

  public PhpSpecTestDescriptor() {
  }

  @Override
  @NotNull
  public Collection<PhpClass> findTests(@NotNull PhpClass clazz) {
    // Example: for a class in namespace \App with prefix "spec", a FooSpec in \spec\App is kept,
    // while one in \App is dropped.
    List<PhpClass> tests = ContainerUtil.filter(super.findTests(clazz), (test) -> {
      return isTestClass(test, clazz);
    });
    return tests;
  }

  @Override
  @NotNull
  public Collection<PhpClass> findClasses(@NotNull PhpClass test, @NotNull String testName) {
    // The same filter in the other direction; the argument order still treats test as the spec and
    // each candidate as the tested class.
    List<PhpClass> classes = ContainerUtil.filter(super.findClasses(test, testName), (clazz) -> {
      return isTestClass(test, clazz);
    });
    return classes;
  }

  /**
   * Spec example methods are not mapped to class methods, so this and findMethods both return an
   * empty list.
   */
  @NotNull
  public Collection<Method> findTests(@NotNull Method method) {
    return Collections.emptyList();
  }

  @NotNull
  public Collection<Method> findMethods(@NotNull Method testMethod) {
    return Collections.emptyList();
  }

  @NotNull
  protected Collection<String> getNameSuffixes() {
    return SUFFIXES;
  }

  private static boolean isTestClass(@NotNull PhpClass test, @NotNull PhpClass clazz) {
    // Prefixes are read from the project settings on each call, so edits take effect at once; an
    // empty prefix list rejects every candidate.
    return PhpSpecSettingsManager.getInstance(clazz.getProject()).getPrefixes().stream().anyMatch((prefix) -> {
      return isTestNamespaceSuitableForClass(clazz, test, prefix);
    });
  }

  /**
   * toFQN makes the joined name fully qualified before the namespace comparison.
   */
  private static boolean isTestNamespaceSuitableForClass(@NotNull PhpClass clazz, @NotNull PhpClass test, @NotNull String namespacePrefix) {
    // the test must live in the class namespace prefixed with the configured spec namespace
    return PhpLangUtil.equalsNamespaceNames(test.getNamespaceName(), PhpLangUtil.toFQN(PhpLangUtil.concat(namespacePrefix, clazz.getNamespaceName())));
  }

  @NotNull
  public Collection<PhpTestCreateInfo> getTestCreateInfos() {
    return TEST_CREATE_INFOS;
  }

  static {
    // The list holds only the PhpSpec creation info.
    TEST_CREATE_INFOS = ContainerUtil.newSmartList(PhpSpecTestCreateInfo.INSTANCE);
  }
}
