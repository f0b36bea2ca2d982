package org.jetbrains.php.performanceTesting;

/**
 * "%phpExtractMethodTest": the extract method command of a test script.
 */
public class PhpExtractMethodTestCommand extends PhpExtractMethodCommand {
  public PhpExtractMethodTestCommand(String text, int line) {
    super(text, line);
  }
}
