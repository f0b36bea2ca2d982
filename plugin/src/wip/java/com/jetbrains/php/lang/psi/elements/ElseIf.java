package com.jetbrains.php.lang.psi.elements;

/**
 * An elseif branch.
 */
public interface ElseIf extends ControlStatement {
}
