// Stand-in for the database plug-in's DbPresentation: icons of database objects; the stand-in has none.
package com.intellij.database.psi;

import com.intellij.database.model.DasObject;
import com.intellij.database.model.ObjectKind;

import javax.swing.Icon;

public final class DbPresentation {
  private DbPresentation() {
  }

  public static Icon getIcon(DasObject object) {
    return null;
  }

  public static Icon getIcon(ObjectKind kind) {
    return null;
  }
}
