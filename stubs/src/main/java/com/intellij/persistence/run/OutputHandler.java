// Stand-in for the database plug-in's OutputHandler: where a console prints messages and errors.
package com.intellij.persistence.run;

public interface OutputHandler {
  void print(String message);

  void error(String message, Throwable t);

  interface Ex extends OutputHandler {
    TabularDataHandler getTabularDataHandler();

    void forceSelect();
  }
}
