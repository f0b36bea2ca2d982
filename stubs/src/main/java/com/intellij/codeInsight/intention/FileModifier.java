// Stand-in for the IDE platform's FileModifier: marks fields that are safe to keep in an intention preview.
package com.intellij.codeInsight.intention;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface FileModifier {
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  @interface SafeFieldForPreview {
  }
}
