/*
 * Section name of the external kind; it adds no methods to PhpTInjectedSectionName.
 */
package com.jetbrains.php.phpt.psi;

public interface PhpTExternalSectionName extends PhpTInjectedSectionName {

}
