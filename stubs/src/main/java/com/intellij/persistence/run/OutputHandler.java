// Stand-in for the database plug-in's OutputHandler: where a console prints messages and errors.
package com.intellij.persistence.run;

public interface OutputHandler {
  void print(String message);

  void error(String message, Throwable t);

  interface Ex extends OutputHandler {
    TabularDataHandler getTabularDataHandler();

    void forceSelect();
  }

  /** Prints to a console view: input as user input, messages as normal output, errors as error output. */
  class ConsoleOutput implements OutputHandler {
    private final com.intellij.execution.ui.ConsoleView myConsole;

    private ConsoleOutput(com.intellij.execution.ui.ConsoleView console) {
      myConsole = console;
    }

    public static ConsoleOutput createHandler(com.intellij.execution.ui.ConsoleView console) {
      return new ConsoleOutput(console);
    }

    public void printInput(String sql) {
      myConsole.print(sql + "\n", com.intellij.execution.ui.ConsoleViewContentType.USER_INPUT);
    }

    @Override
    public void print(String message) {
      myConsole.print(message + "\n", com.intellij.execution.ui.ConsoleViewContentType.NORMAL_OUTPUT);
    }

    @Override
    public void error(String message, Throwable t) {
      myConsole.print((message != null ? message : String.valueOf(t)) + "\n", com.intellij.execution.ui.ConsoleViewContentType.ERROR_OUTPUT);
    }
  }
}
