// Stand-in for the IDE platform's ApplicationEx: the application with the calls the IDE keeps for itself.
package com.intellij.openapi.application.ex;

import com.intellij.openapi.application.Application;

public interface ApplicationEx extends Application {
  /** Whether documents may be saved now; always here. */
  default boolean isSaveAllowed() {
    return true;
  }
}
