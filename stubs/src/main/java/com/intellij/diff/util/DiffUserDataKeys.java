// Stand-in for the IDE platform's DiffUserDataKeys: keys of data that steer a diff view.
package com.intellij.diff.util;

import com.intellij.openapi.util.Key;

public interface DiffUserDataKeys {
  Key<Boolean> FORCE_READ_ONLY = Key.create("Diff.ForceReadOnly");
}
