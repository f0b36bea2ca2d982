// Stand-in for the database plug-in's ObjectPath: where an object sits in a database (name, kind, quoting, id, parent path).
package com.intellij.database.vfs;

import com.intellij.database.model.ObjectKind;

import java.util.Objects;

public final class ObjectPath {
  public final String name;
  public final ObjectKind kind;
  private final boolean myQuoted;
  private final String myIdentity;
  public final ObjectPath parent;

  private ObjectPath(String name, ObjectKind kind, boolean quoted, String identity, ObjectPath parent) {
    this.name = name;
    this.kind = kind;
    myQuoted = quoted;
    myIdentity = identity;
    this.parent = parent;
  }

  public static ObjectPath create(String name, ObjectKind kind, boolean quoted, String identity, ObjectPath parent) {
    return new ObjectPath(name, kind, quoted, identity, parent);
  }

  public static ObjectPath create(String name, ObjectKind kind) {
    return create(name, kind, false, null, null);
  }

  public String getName() { return name; }

  /** The name as shown to the user. */
  public String getDisplayName() { return name; }

  /** The path of a child of this one. */
  public ObjectPath append(String name, ObjectKind kind) {
    return create(name, kind, false, null, this);
  }

  public ObjectKind getKind() { return kind; }
  public boolean isQuoted() { return myQuoted; }
  public String getIdentity() { return myIdentity; }
  public ObjectPath getParent() { return parent; }

  /** Folds the path, outermost element first. */
  public <R> R reduce(R initial, java.util.function.BiFunction<R, ObjectPath, R> step) {
    R acc = parent == null ? initial : parent.reduce(initial, step);
    return step.apply(acc, this);
  }

  /** Each element of the path, outermost first. */
  public void forEach(java.util.function.Consumer<ObjectPath> consumer) {
    if (parent != null) parent.forEach(consumer);
    consumer.accept(this);
  }

  /** Whether this path is the other one or lies below it. */
  public boolean startsWith(ObjectPath other) {
    for (ObjectPath p = this; p != null; p = p.parent) {
      if (p.equals(other)) return true;
    }
    return false;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ObjectPath)) return false;
    ObjectPath p = (ObjectPath)o;
    return myQuoted == p.myQuoted && Objects.equals(name, p.name) && kind == p.kind &&
           Objects.equals(myIdentity, p.myIdentity) && Objects.equals(parent, p.parent);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, kind, myIdentity, parent);
  }

  @Override
  public String toString() {
    return (parent == null ? "" : parent + "/") + kind.code() + ":" + name;
  }
}
