// Stand-in for the database plug-in's DasUtil: shared constants of database models.
package com.intellij.database.util;

import com.intellij.database.model.DasModel;

public final class DasUtil {
  public static final Casing CASING_MIXED = Casing.create(Case.MIXED, Case.MIXED);
  private static final DasModel EMPTY_MODEL = new DasModel() { };

  private DasUtil() {
  }

  public static DasModel emptyModel() {
    return EMPTY_MODEL;
  }
}
