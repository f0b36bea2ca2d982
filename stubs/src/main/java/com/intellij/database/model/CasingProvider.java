// Stand-in for the database plug-in's CasingProvider: the case identifiers of a kind of object are stored in.
package com.intellij.database.model;

import com.intellij.database.util.Casing;
import com.intellij.database.util.DasUtil;

public interface CasingProvider {
  default Casing getCasing(ObjectKind kind, DasObject context) {
    return DasUtil.CASING_MIXED;
  }
}
