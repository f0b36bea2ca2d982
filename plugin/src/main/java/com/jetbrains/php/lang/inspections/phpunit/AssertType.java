/*
 * Lists the PHPUnit assertion names the inspections recognise and maps a method call to its
 * constant by comparing names case-insensitively. toString returns the PHP method name.
 */
package com.jetbrains.php.lang.inspections.phpunit;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.elements.MethodReference;

import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum AssertType {
  ASSERT_EQUALS("assertEquals"),
  ASSERT_NOT_EQUALS("assertNotEquals"),
  ASSERT_FILE_EQUALS("assertFileEquals"),
  ASSERT_FILE_NOT_EQUALS("assertFileNotEquals"),
  ASSERT_STRING_EQUALS_FILE("assertStringEqualsFile"),
  ASSERT_STRING_NOT_EQUALS_FILE("assertStringNotEqualsFile"),
  ASSERT_CONTAINS("assertContains"),
  ASSERT_NOT_CONTAINS("assertNotContains");

  /**
   * Only the two plain equality assertions are included, not the file or string-file variants.
   */
  @NotNull
  public static final Set<AssertType> EQUALS_TYPES =
    ContainerUtil.set(AssertType.ASSERT_EQUALS, AssertType.ASSERT_NOT_EQUALS);

  private final String value;

  AssertType(String value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return value;
  }

  @Nullable
  public static AssertType getAssertType(@NotNull MethodReference methodReference) {
    String methodName = methodReference.getName();
    // Scans the constants in declaration order and returns the first whose name matches ignoring
    // case, so "ASSERTEQUALS" yields ASSERT_EQUALS; any other name yields null.
    return StreamEx.of(values()).findFirst(value -> StringUtil.equalsIgnoreCase(methodName, value.value)).orElse(null);
  }
}
