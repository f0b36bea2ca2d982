/*
 * Narrows the shared PHPUnit assert inspection to the four file-comparison assert types, so that
 * file and string-versus-file equality calls whose optional flags could be written as a
 * specialized method name get reported. The base visitor runs only when the PHPUnit Assert class
 * declares all eight specialized names listed here. It checks only the canonicalize and
 * ignore-case flags, which it reads from argument positions two lower than the base positions.
 */
package com.jetbrains.php.lang.inspections.phpunit;

import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.inspections.phpunit.quickfix.AssertParameter;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class PhpUnitAssertFileEqualsInspection extends PhpUnitAssertInspectionBase {

  private static final Set<String> SPECIALIZED_ASSERT_FILE_EQUALS_METHOD_NAMES =
    ContainerUtil.set("assertFileEqualsCanonicalizing", "assertFileEqualsIgnoringCase",
                      "assertFileNotEqualsCanonicalizing", "assertFileNotEqualsIgnoringCase",
                      "assertStringEqualsFileCanonicalizing", "assertStringEqualsFileIgnoringCase",
                      "assertStringNotEqualsFileCanonicalizing", "assertStringNotEqualsFileIgnoringCase");

  private static final Collection<AssertType> SUPPORTED_TYPES =
    ContainerUtil.set(AssertType.ASSERT_FILE_EQUALS, AssertType.ASSERT_FILE_NOT_EQUALS, AssertType.ASSERT_STRING_EQUALS_FILE,
                      AssertType.ASSERT_STRING_NOT_EQUALS_FILE);

  @Override
  protected boolean isSupportedAssertType(@NotNull AssertType assertType) {
    return SUPPORTED_TYPES.contains(assertType);
  }

  @Override
  protected Set<String> getSpecializedAssertMethodNames() {
    return SPECIALIZED_ASSERT_FILE_EQUALS_METHOD_NAMES;
  }

  @Override
  @NotNull
  protected Stream<AssertParameter> possibleNonDefaultParameters() {
    return StreamEx.of(AssertParameter.CANONICALIZE, AssertParameter.IGNORE_CASE);
  }

  @Override
  protected int getParameterIndex(AssertParameter assertParameter) {
    // The base index is ordinal plus three, so here the constant with ordinal 0 maps to index 1,
    // the second argument, and each later constant moves one position on.
    return super.getParameterIndex(assertParameter) - 2;
  }
}
