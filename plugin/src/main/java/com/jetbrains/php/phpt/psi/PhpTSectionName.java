/*
 * Name of a plain section; it adds nothing to PhpTElement.
 */
package com.jetbrains.php.phpt.psi;

public interface PhpTSectionName extends PhpTElement {

}
