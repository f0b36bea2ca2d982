/*
 * Specializes the typed stub to Variable elements without adding any members.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.jetbrains.php.lang.psi.elements.Variable;

public interface PhpVariableStub extends PhpTypedStub<Variable> {

}
