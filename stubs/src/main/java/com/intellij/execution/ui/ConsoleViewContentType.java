// Stand-in for the IDE platform's ConsoleViewContentType: the kind of a piece of console text.
package com.intellij.execution.ui;

public final class ConsoleViewContentType {
  public static final ConsoleViewContentType NORMAL_OUTPUT = new ConsoleViewContentType("NORMAL_OUTPUT");
  public static final ConsoleViewContentType ERROR_OUTPUT = new ConsoleViewContentType("ERROR_OUTPUT");
  public static final ConsoleViewContentType USER_INPUT = new ConsoleViewContentType("USER_INPUT");

  private final String myName;

  private ConsoleViewContentType(String name) {
    myName = name;
  }

  private static final java.util.Map<com.intellij.openapi.util.Key, ConsoleViewContentType> ourRegistered =
    new java.util.concurrent.ConcurrentHashMap<>();

  /** Registers the content type that text of the given key is shown as. */
  public static void registerNewConsoleViewType(com.intellij.openapi.util.Key key, com.intellij.openapi.editor.colors.TextAttributesKey attributesKey) {
    ourRegistered.put(key, new ConsoleViewContentType(key.toString()));
  }

  /** The registered type of the key, or normal output. */
  public static ConsoleViewContentType getConsoleViewType(com.intellij.openapi.util.Key key) {
    return ourRegistered.getOrDefault(key, NORMAL_OUTPUT);
  }

  @Override
  public String toString() {
    return myName;
  }
}
