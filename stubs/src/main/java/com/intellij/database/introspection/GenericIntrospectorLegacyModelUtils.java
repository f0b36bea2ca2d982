// Stand-in for the database plug-in's GenericIntrospectorLegacyModelUtils: model helpers of the generic introspector.
package com.intellij.database.introspection;

import com.intellij.database.DatabaseFamilyId;
import com.intellij.database.util.DbImplUtil;
import org.jetbrains.dekaf.Rdbms;

public final class GenericIntrospectorLegacyModelUtils {
  /** The kind of server of a family; null for no family. */
  public static Rdbms findRdbms(DatabaseFamilyId family) {
    return family == null ? null : DbImplUtil.getRdbms(family);
  }
}
