// Stand-in for the IDE platform's DataProvider: a component that offers data to actions.
package com.intellij.openapi.actionSystem;

public interface DataProvider {
  default Object getData(String dataId) {
    return null;
  }
}
