// Stand-in for the IDE platform's NlsActions: annotations for translated action texts.
package com.intellij.openapi.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class NlsActions {
  @Retention(RetentionPolicy.CLASS)
  public @interface ActionText {
  }

  @Retention(RetentionPolicy.CLASS)
  public @interface ActionDescription {
  }
}
