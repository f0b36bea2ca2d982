// Stand-in for the database plug-in's BasicModelListener: told which elements a model change created, modified and removed.
package com.intellij.database.model.basic;

import java.util.Collection;

public interface BasicModelListener {
  void modelChanged(Collection<? extends BasicElement> created, Collection<? extends BasicElement> modified,
                    Collection<? extends BasicElement> removed);
}
