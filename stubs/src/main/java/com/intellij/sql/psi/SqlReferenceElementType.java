// Stand-in for the SQL plug-in's SqlReferenceElementType: the element type of a reference, by the kind of object it names.
package com.intellij.sql.psi;

import com.intellij.database.model.ObjectKind;
import com.intellij.psi.tree.IElementType;

public class SqlReferenceElementType extends IElementType {
  private final ObjectKind myTargetKind;

  public SqlReferenceElementType(String debugName, ObjectKind targetKind) {
    super(debugName, null);
    myTargetKind = targetKind;
  }

  public ObjectKind getTargetKind() {
    return myTargetKind;
  }
}
