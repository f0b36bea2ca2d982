// Stand-in for the IDE platform's DataContext: data of the place an action was invoked from, by key name.
package com.intellij.openapi.actionSystem;

public interface DataContext {
  Object getData(String dataId);
}
