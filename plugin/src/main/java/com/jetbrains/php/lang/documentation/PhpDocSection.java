package com.jetbrains.php.lang.documentation;

import org.jetbrains.annotations.NotNull;

/**
 * A titled section of quick documentation that a doc source adds besides the standard ones.
 */
public class PhpDocSection {
  private final String myName;
  private final String myContent;

  public PhpDocSection(@NotNull String name, @NotNull String content) {
    myName = name;
    myContent = content;
  }

  public @NotNull String getName() {
    return myName;
  }

  public @NotNull String getContent() {
    return myContent;
  }
}
