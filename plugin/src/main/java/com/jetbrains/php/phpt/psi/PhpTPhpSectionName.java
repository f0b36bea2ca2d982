package com.jetbrains.php.phpt.psi;

/**
 * Section name of the PHP kind; it adds no methods to PhpTInjectedSectionName.
 */
public interface PhpTPhpSectionName extends PhpTInjectedSectionName {

}
