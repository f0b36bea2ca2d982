/*
 * Chooses an IntelliJ presentation for a debugger value from its TypeInfo. Booleans and null show
 * as keywords, numbers as numeric values, and strings as string values carrying the type label.
 * Anything else goes through defaultPresentation, which subclasses may override.
 */
package com.jetbrains.php.debug.common;

import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.frame.presentation.XKeywordValuePresentation;
import com.intellij.xdebugger.frame.presentation.XNumericValuePresentation;
import com.intellij.xdebugger.frame.presentation.XRegularValuePresentation;
import com.intellij.xdebugger.frame.presentation.XStringValuePresentation;
import com.intellij.xdebugger.frame.presentation.XValuePresentation;
import com.jetbrains.php.debug.TypeInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpValue extends XValue {

  @NotNull
  protected XValuePresentation createPresentation(@NotNull final String value, @Nullable final String type,
                                                  @NotNull final TypeInfo typeInfo) {
    if (typeInfo.isBoolean() || typeInfo.isNull()) {
      return new XKeywordValuePresentation(value);
    }

    if (typeInfo.isNumber()) {
      final String currentValue = typeInfo.isFloat() ? getFixedDoublePresentation(value) : value ;
      // The anonymous overrides make getType report the given type label alongside the numeric or
      // string rendering.
      return new XNumericValuePresentation(currentValue) {
        @Nullable
        @Override
        public String getType() {
          return type;
        }
      };
    }

    if (typeInfo.isString()) {
      return new XStringValuePresentation(value) {
        @Nullable
        @Override
        public String getType() {
          return type;
        }
      };
    }

    return defaultPresentation(value, type);
  }

  /**
   * Keeps floats visibly fractional: 5 becomes 5.0, while 1.5 already contains a dot and is
   * returned unchanged.
   */
  private static String getFixedDoublePresentation(String doublePresentation) {
    if (!doublePresentation.contains(".")) {
      return doublePresentation.concat(".0");
    }

    return doublePresentation;
  }

  @NotNull
  protected XValuePresentation defaultPresentation(@NotNull String value, @Nullable String type) {
    return new XRegularValuePresentation(value, type);
  }
}
