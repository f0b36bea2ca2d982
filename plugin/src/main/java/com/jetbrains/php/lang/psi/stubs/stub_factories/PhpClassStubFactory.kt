/*
 * Converts a PHP class between its tree element and its stub form. createStub copies into a
 * PhpClassStubImpl of the CLASS element type the class name, namespace, packed flags, supertype,
 * interface, trait and mixin names, deprecation data, backed enum type and constructor-declared
 * fields, and createPsi rebuilds a PhpClassImpl from that stub.
 */
package com.jetbrains.php.lang.psi.stubs.stub_factories

import com.intellij.psi.PsiElement
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubElementFactory
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.io.StringRef
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.elements.PhpClass
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl
import com.jetbrains.php.lang.psi.elements.impl.PhpNamedElementImpl
import com.jetbrains.php.lang.psi.stubs.PhpClassStub
import com.jetbrains.php.lang.psi.stubs.PhpClassStubImpl

class PhpClassStubFactory : StubElementFactory<PhpClassStub, PhpClass> {
  /**
   * Requires psi to be a PhpClassImpl, because deprecationInfo is read through a cast.
   */
  override fun createStub(psi: PhpClass, parentStub: StubElement<out PsiElement?>?): PhpClassStub =
    PhpClassStubImpl(
      parentStub, PhpElementTypes.CLASS,
      StringRef.fromString(psi.name),
      StringRef.fromString(psi.namespaceName),
      PhpClassStubImpl.packFlags(psi),
      psi.getSuperFQN(),
      psi.getInterfaceNames(),
      psi.getTraitNames(),
      psi.mixinNames,
      StringRef.fromString(PhpNamedElementImpl.getDeprecatedSinceVersion(psi)),
      getStubData(ContainerUtil.filterIsInstance(psi.getOwnFields(false), PhpClassImpl.MyRenamableFakePsiElement::class.java)),
      (psi as PhpClassImpl).deprecationInfo,
      psi.getBackedEnumType()
    )

  /**
   * Only own fields that are MyRenamableFakePsiElement instances reach here; each becomes one stub
   * record holding its name, type, text range, dynamic flag and init place, in the order given.
   */
  private fun getStubData(
    fields: MutableCollection<out PhpClassImpl.MyRenamableFakePsiElement>,
  ): Array<PhpClassStub.PhpConstructorFieldStubData> =
    fields.map { it: PhpClassImpl.MyRenamableFakePsiElement ->
      PhpClassStub.PhpConstructorFieldStubData(it.name, it.type, it.textRange, it.isDynamic, it.initPlace)
    }.toTypedArray()

  override fun createPsi(stub: PhpClassStub): PhpClass = PhpClassImpl(stub)
}
