/*
 * PSI element for a list of PHP constant declarations, built either from an AST node or from a
 * stub. Its element type is always CONSTANTS, reported through getIElementType. Attributes and
 * constants are taken from the stub when one is present and from the tree otherwise.
 */
package com.jetbrains.php.lang.psi.elements.impl

import com.intellij.lang.ASTNode
import com.intellij.psi.stubs.IStubElementType
import com.intellij.psi.tree.IElementType
import com.jetbrains.php.lang.parser.PhpStubElementTypes
import com.jetbrains.php.lang.psi.elements.Constant
import com.jetbrains.php.lang.psi.elements.PhpAttribute
import com.jetbrains.php.lang.psi.elements.PhpConstantsList
import com.jetbrains.php.lang.psi.stubs.PhpConstantsListStub

class PhpConstantsListImpl : PhpPsiElementImpl<PhpConstantsListStub>, PhpConstantsList {

    constructor(node: ASTNode) : super(node)

    constructor(stub: PhpConstantsListStub, nodeType: IStubElementType<*, *>) : super(stub, nodeType as IElementType)

    constructor(stub: PhpConstantsListStub) : super(stub, PhpStubElementTypes.CONSTANTS as IElementType)

    override fun getIElementType(): IElementType {
        return PhpStubElementTypes.CONSTANTS
    }

    @Deprecated("Deprecated in StubBasedPsiElement")
    override fun getElementType(): IStubElementType<*, *> {
        // Always throws, so callers have to use getIElementType.
        throw UnsupportedOperationException("Use getIElementType() instead")
    }

    override fun getAttributes(): Collection<PhpAttribute> = PhpNamedElementImpl.getAttributesStubAware(this)
    override fun getConstants(): List<Constant> {
        // CONST children are read from the stub when one exists and from the AST otherwise, and
        // are returned in their declared order.
        return getStubOrPsiChildren<Constant>(PhpStubElementTypes.CONST as IElementType, arrayOfNulls<Constant>(0)).toList()
    }
}
