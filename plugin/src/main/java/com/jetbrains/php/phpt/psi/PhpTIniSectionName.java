/*
 * Section name of the INI kind; it adds no methods to PhpTInjectedSectionName.
 */
package com.jetbrains.php.phpt.psi;

public interface PhpTIniSectionName extends PhpTInjectedSectionName {

}
