// Stand-in for the database plug-in's ObjectPaths: the path of a model object, and the search path of a namespace.
package com.intellij.database.util;

import com.intellij.database.model.CasingProvider;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.vfs.ObjectPath;
import com.intellij.database.vfs.SearchPath;

import java.util.ArrayList;
import java.util.List;

public final class ObjectPaths {
  private ObjectPaths() {
  }

  /** Names are marked quoted where the casing would change them unquoted. */
  public static ObjectPath of(DasObject object, CasingProvider casing) {
    if (object == null || object.getKind() == null || object.getKind() == ObjectKind.ROOT) return null;
    ObjectPath parent = of(object.getDasParent(), casing);
    String name = object.getName();
    Case plain = casing == null ? Case.MIXED : casing.getCasing(object.getKind(), object).plain;
    boolean quoted = name != null && !name.equals(plain.apply(name));
    return ObjectPath.create(name, object.getKind(), quoted, null, parent);
  }

  public static SearchPath searchPathOf(DasObject namespace) {
    List<String> names = new ArrayList<>();
    for (DasObject o = namespace; o != null && o.getName() != null; o = o.getDasParent()) names.add(0, o.getName());
    return new SearchPath(names);
  }

  /** The paths a name of the given kind may stand for; without a model to look in, just the name itself. */
  public static com.intellij.util.containers.JBIterable<ObjectPath> getObjectPaths(com.intellij.database.model.MetaModel metaModel,
                                                                                   String name, ObjectKind kind) {
    return com.intellij.util.containers.JBIterable.of(ObjectPath.create(name, kind, true, null, null));
  }

  public static ObjectPath of(DasObject object) {
    return of(object, null);
  }
}
