// Stand-in for the database plug-in's SearchPath: the schemas that unqualified names resolve in.
package com.intellij.database.vfs;

import com.intellij.database.model.ObjectKind;

import java.util.ArrayList;
import java.util.List;

public final class SearchPath {
  public final List<ObjectPath> elements;

  /** Schemas by name. */
  public SearchPath(List<String> elements) {
    List<ObjectPath> paths = new ArrayList<>();
    for (String name : elements) paths.add(ObjectPath.create(name, ObjectKind.SCHEMA));
    this.elements = List.copyOf(paths);
  }

  private SearchPath(List<ObjectPath> paths, boolean unused) {
    elements = List.copyOf(paths);
  }

  public static SearchPath of(ObjectPath path) {
    return of(List.of(path));
  }

  public static SearchPath of(List<ObjectPath> paths) {
    return new SearchPath(paths, true);
  }

  /** The first element: the one names are looked up in first. */
  public ObjectPath getCurrent() {
    return elements.isEmpty() ? null : elements.get(0);
  }

  public List<String> getElements() {
    List<String> names = new ArrayList<>();
    for (ObjectPath path : elements) names.add(path.name);
    return names;
  }
}
