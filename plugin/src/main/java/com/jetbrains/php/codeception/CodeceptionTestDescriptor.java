/*
 * Recognizes Codeception test classes by name suffix, so a class ending in Cest, Cept or Test
 * counts. It offers the Cest and unit creation templates when generating tests. Lookups between a
 * method and its tests, in either direction, always return empty lists.
 */
package com.jetbrains.php.codeception;

import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.testFramework.PhpSuffixBasedTestDescriptor;
import com.jetbrains.php.testFramework.PhpTestCreateInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CodeceptionTestDescriptor extends PhpSuffixBasedTestDescriptor {
  public static final CodeceptionTestDescriptor INSTANCE = new CodeceptionTestDescriptor();
  /**
   * Returned as-is by getNameSuffixes, so every caller shares this one public list instance.
   */
  public static final List<String> SUFFIXES = ContainerUtil.newSmartList("Cest", "Cept", "Test");
  /**
   * Order sets the order in which the Cest template and then the unit template are offered.
   */
  private static final List<PhpTestCreateInfo> TEST_CREATE_INFOS = ContainerUtil
    .newSmartList(CodeceptionCestTestCreateInfo.INSTANCE, CodeceptionUnitTestCreateInfo.INSTANCE);

  @NotNull
  @Override
  protected Collection<String> getNameSuffixes() {
    return SUFFIXES;
  }

  @NotNull
  @Override
  public Collection<Method> findTests(@NotNull Method method) {
    return Collections.emptyList();
  }

  @NotNull
  @Override
  public Collection<Method> findMethods(@NotNull Method testMethod) {
    return Collections.emptyList();
  }

  @NotNull
  @Override
  public Collection<PhpTestCreateInfo> getTestCreateInfos() {
    return TEST_CREATE_INFOS;
  }
}
