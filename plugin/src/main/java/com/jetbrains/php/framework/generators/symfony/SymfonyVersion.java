package com.jetbrains.php.framework.generators.symfony;

import org.jetbrains.annotations.NonNls;

/**
 * The Symfony releases whose console tool the Symfony support can read; shown by their numbers.
 */
public enum SymfonyVersion {
  VERSION_1_1_OR_1_2("1.1 - 1.2"),
  VERSION_1_3_OR_1_4("1.3 - 1.4"),
  VERSION_2_0("2.x"),
  VERSION_3("3.x and later");

  @NonNls private final String myPresentableName;

  SymfonyVersion(String presentableName) {
    myPresentableName = presentableName;
  }

  @Override
  public String toString() {
    return myPresentableName;
  }
}
