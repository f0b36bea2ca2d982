// Stand-in for the database plug-in's BasicModModel: a model that can be changed and tells listeners about it.
package com.intellij.database.model.basic;

import com.intellij.database.model.DasModel;

public interface BasicModModel extends BasicModel, DasModel {
  void addListener(BasicModelListener listener);

  void removeListener(BasicModelListener listener);

  void clearModel();

  Object getTextStorage();

  void setTextStorage(Object storage);
}
