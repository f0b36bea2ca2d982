// Stand-in for the database plug-in's QNameUtil: dotted names of model objects.
package com.intellij.database.util;

import com.intellij.database.model.DasObject;

public final class QNameUtil {
  private QNameUtil() {
  }

  public static String getQualifiedName(DasObject object) {
    StringBuilder b = new StringBuilder(String.valueOf(object.getName()));
    for (DasObject p = object.getDasParent(); p != null && p.getName() != null; p = p.getDasParent()) {
      b.insert(0, p.getName() + ".");
    }
    return b.toString();
  }

  /** The stand-in models hold no objects to find. */
  public static com.intellij.util.containers.JBIterable<DasObject> findByPath(com.intellij.database.model.DasModel model,
                                                                             com.intellij.database.vfs.ObjectPath path) {
    return com.intellij.util.containers.JBIterable.empty();
  }
}
