/*
 * Declares the stub element type constants for PHP declarations and related constructs, each a
 * PhpStubElementType created with its own debug name. Callers refer to these shared instances
 * instead of creating new ones.
 */
package com.jetbrains.php.lang.parser;

import com.jetbrains.php.lang.psi.stubs.PhpStubElementType;

/**
 * Interface fields are implicitly public static final, so each constant is created once when the
 * interface is initialized and can be compared by identity.
 */
public interface PhpStubElementTypes {
  PhpStubElementType FUNCTION = new PhpStubElementType("FUNCTION");
  PhpStubElementType NOT_PROMOTED_PARAMETER = new PhpStubElementType("NOT_PROMOTED_PARAMETER");
  PhpStubElementType PROMOTED_FIELD_PARAMETER = new PhpStubElementType("PROMOTED_FIELD_PARAMETER");
  PhpStubElementType CLASS = new PhpStubElementType("CLASS");
  PhpStubElementType CLASS_METHOD = new PhpStubElementType("CLASS_METHOD");
  PhpStubElementType CLASS_FIELD = new PhpStubElementType("CLASS_FIELD");
  PhpStubElementType CLASS_CONST = new PhpStubElementType("CLASS_CONST");
  PhpStubElementType INCLUDE_EXPRESSION = new PhpStubElementType("INCLUDE_EXPRESSION");
  PhpStubElementType DEFINE = new PhpStubElementType("DEFINE");
  PhpStubElementType VARIABLE = new PhpStubElementType("VARIABLE");
  PhpStubElementType USE = new PhpStubElementType("USE");
  PhpStubElementType NAMESPACE = new PhpStubElementType("NAMESPACE");
  PhpStubElementType CONST = new PhpStubElementType("CONST");
  PhpStubElementType TRAIT_USE_RULE = new PhpStubElementType("TRAIT_USE_RULE");
  PhpStubElementType ATTRIBUTE = new PhpStubElementType("ATTRIBUTE");
  PhpStubElementType ENUM_CASE = new PhpStubElementType("ENUM_CASE");
  PhpStubElementType USE_LIST = new PhpStubElementType("USE_LIST");
  /**
   * CLASS_FIELDS and CLASS_FIELD, like CLASS_CONSTANTS and CLASS_CONST, are separate instances, so
   * neither of a pair ever equals the other.
   */
  PhpStubElementType CLASS_FIELDS = new PhpStubElementType("CLASS_FIELDS");
  PhpStubElementType CLASS_CONSTANTS = new PhpStubElementType("CLASS_CONSTANTS");
  PhpStubElementType PROPERTY_HOOK = new PhpStubElementType("PROPERTY_HOOK");
  PhpStubElementType CONSTANTS = new PhpStubElementType("CONSTANTS");
}
