// Stand-in for the IDE platform's FileTemplatesScheme: a named set of file templates (the shared default one, or the project's).
package com.intellij.ide.fileTemplates;

public final class FileTemplatesScheme {
  public static final FileTemplatesScheme DEFAULT = new FileTemplatesScheme("Default");

  private final String myName;

  public FileTemplatesScheme(String name) {
    myName = name;
  }

  public String getName() {
    return myName;
  }
}
