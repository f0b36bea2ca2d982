// Stand-in for the database plug-in's ElementDelta: a pair of corresponding elements of two models.
package com.intellij.database.model.delta;

import com.intellij.database.model.basic.BasicElement;

public interface ElementDelta<E extends BasicElement> {
  E getSourceElement();

  E getTargetElement();
}
