/*
 * Converts a PHP constants list between tree and stub form; the stub records only the parent stub
 * and the CONSTANTS element type, with no data taken from the list itself, and createPsi wraps
 * such a stub back into a PhpConstantsListImpl.
 */
package com.jetbrains.php.lang.psi.stubs.stub_factories

import com.intellij.psi.PsiElement
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubElementFactory
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.elements.PhpConstantsList
import com.jetbrains.php.lang.psi.elements.impl.PhpConstantsListImpl
import com.jetbrains.php.lang.psi.stubs.PhpConstantsListStub
import com.jetbrains.php.lang.psi.stubs.PhpConstantsListStubImpl

class PhpConstantsListStubFactory : StubElementFactory<PhpConstantsListStub, PhpConstantsList> {
  override fun createStub(psi: PhpConstantsList, parentStub: StubElement<out PsiElement?>?): PhpConstantsListStub =
    PhpConstantsListStubImpl(parentStub, PhpElementTypes.CONSTANTS)

  override fun createPsi(stub: PhpConstantsListStub): PhpConstantsList = PhpConstantsListImpl(stub)
}
