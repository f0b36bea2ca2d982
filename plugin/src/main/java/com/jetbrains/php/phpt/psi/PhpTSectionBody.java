/*
 * Body of a plain section, distinct from PhpTInjectedBody; it adds no methods.
 */
package com.jetbrains.php.phpt.psi;

public interface PhpTSectionBody extends PhpTElement {

}
