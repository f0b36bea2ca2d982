// Stand-in for the IDE platform's ProcessOutputTypes: the keys of a process's output streams.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

public final class ProcessOutputTypes {
  public static final Key<Object> STDOUT = new Key<>("stdout");
  public static final Key<Object> STDERR = new Key<>("stderr");
  public static final Key<Object> SYSTEM = new Key<>("system");

  private ProcessOutputTypes() {
  }
}
