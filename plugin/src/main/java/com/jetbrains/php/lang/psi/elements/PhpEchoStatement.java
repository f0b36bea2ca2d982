package com.jetbrains.php.lang.psi.elements;

/**
 * An echo statement, or its short form <?= ... ?>.
 */
public interface PhpEchoStatement extends StatementWithArguments {
  boolean isShorthand();
}
