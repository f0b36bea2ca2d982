package com.jetbrains.php.lang.psi.stubs;

import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

/**
 * Stub for a parameter; the three flags are decoded from the shared flags short.
 */
public interface PhpParameterStub extends PhpTypedStub<Parameter> {
  boolean isPassByRef();

  boolean isOptional();

  boolean isVariadic();

  /**
   * The default value as written, for presentation.
   */
  String getDefaultValuePresentation();

  /**
   * The type of the default value as far as its written form shows it (literals only); empty otherwise.
   */
  default PhpType getDefaultValueType() {
    String value = getDefaultValuePresentation();
    if (value == null) return PhpType.EMPTY;
    String lower = value.trim().toLowerCase(java.util.Locale.ROOT);
    if (lower.equals("null")) return PhpType.NULL;
    if (lower.equals("true") || lower.equals("false")) return PhpType.BOOLEAN;
    if (lower.startsWith("[") || lower.startsWith("array(")) return PhpType.ARRAY;
    if (lower.startsWith("'") || lower.startsWith("\"")) return PhpType.STRING;
    if (lower.matches("-?\\d+")) return PhpType.INT;
    if (lower.matches("-?(\\d+\\.\\d*|\\.\\d+)(e-?\\d+)?")) return PhpType.FLOAT;
    return PhpType.EMPTY;
  }
}
