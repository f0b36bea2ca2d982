// Stand-in for the IDE platform's DataKey: a typed id of data in a DataContext.
package com.intellij.openapi.actionSystem;

public final class DataKey<T> {
  private final String myName;

  private DataKey(String name) {
    myName = name;
  }

  public static <T> DataKey<T> create(String name) {
    return new DataKey<>(name);
  }

  public String getName() {
    return myName;
  }

  @SuppressWarnings("unchecked")
  public T getData(DataContext context) {
    return context == null ? null : (T)context.getData(myName);
  }

  /** Whether the data id is this key's name. */
  public boolean is(String dataId) {
    return getName().equals(dataId);
  }
}
