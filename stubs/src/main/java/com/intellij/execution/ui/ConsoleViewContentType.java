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

  /** A content type of its own, drawn with the given attributes. */
  public ConsoleViewContentType(String name, com.intellij.openapi.editor.colors.TextAttributesKey attributesKey) {
    this(name);
  }

  @Override
  public String toString() {
    return myName;
  }

  private static final java.util.Map<com.intellij.openapi.util.Key<?>, ConsoleViewContentType> ourRegistered = new java.util.concurrent.ConcurrentHashMap<>();

  /** Gives output of the given key its own content type, drawn with the given attributes. */
  public static void registerNewConsoleViewType(com.intellij.openapi.util.Key<?> key, com.intellij.openapi.editor.colors.TextAttributesKey attributesKey) {
    ourRegistered.put(key, new ConsoleViewContentType(key.toString()));
  }

  /** The content type of a process output key: a registered one, errors for stderr, else normal output. */
  public static ConsoleViewContentType getConsoleViewType(com.intellij.openapi.util.Key<?> key) {
    ConsoleViewContentType type = ourRegistered.get(key);
    if (type != null) return type;
    return key == com.intellij.execution.process.ProcessOutputTypes.STDERR ? ERROR_OUTPUT : NORMAL_OUTPUT;
  }
}
