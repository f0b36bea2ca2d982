/*
 * Shared supertype of the external, INI and PHP section names; it declares no methods.
 */
package com.jetbrains.php.phpt.psi;

public interface PhpTInjectedSectionName extends PhpTElement {

}
