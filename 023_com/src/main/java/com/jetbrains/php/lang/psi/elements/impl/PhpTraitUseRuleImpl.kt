/*
 * Represents one rule inside a PHP trait use block, such as an alias or an insteadof clause,
 * reading from the stub when one is loaded and from the syntax tree otherwise. The name falls back
 * from the alias to the referenced method's name. getMethods produces fake Method elements keyed
 * by index signatures: one for a qualified reference, or one per trait of the enclosing use list
 * for an unqualified one. Those fakes pass most Method queries to the method found through the
 * index under that signature, and use fixed defaults when nothing is found.
 */
package com.jetbrains.php.lang.psi.elements.impl

import com.intellij.lang.ASTNode
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.IndexNotReadyException
import com.intellij.openapi.util.RecursionManager
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.impl.RenameableFakePsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.IncorrectOperationException
import com.intellij.util.Processor
import com.jetbrains.php.PhpIndex
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment
import com.jetbrains.php.lang.parser.PhpStubElementTypes
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ClassReference
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.elements.MethodReference
import com.jetbrains.php.lang.psi.elements.Parameter
import com.jetbrains.php.lang.psi.elements.PhpModifier
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule
import com.jetbrains.php.lang.psi.elements.PhpUseList
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.lang.psi.stubs.PhpTraitUseRuleStub
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpTraitUseRuleImpl : PhpNamedElementImpl<PhpTraitUseRuleStub>, PhpTraitUseRule {

  companion object {
    /**
     * Keyed by the rule element, so a signature lookup that re-enters the same rule's fake methods
     * gets null instead of looping.
     */
    private val GUARD = RecursionManager.createGuard("PhpTraitUseRuleImpl")
  }

  constructor(node: ASTNode) : super(node)

  constructor(stub: PhpTraitUseRuleStub) : super(stub, PhpStubElementTypes.TRAIT_USE_RULE)

  override fun accept(visitor: PsiElementVisitor) {
    if (visitor is PhpElementVisitor) {
      visitor.visitPhpTraitUseRule(this)
    }
    else {
      visitor.visitElement(this)
    }
  }

  /**
   * Gives the alias when one is written; otherwise the referenced method's name; otherwise an
   * empty string.
   */
  override fun getName(): String {
    if (nameNode != null) {
      return super.getName()
    }
    val methodReference = originalReference
    return if (methodReference == null) "" else methodReference.name ?: ""
  }

  @Throws(IncorrectOperationException::class)
  override fun setName(name: String): PsiElement {
    //change alias only
    val alias = nameNode
    // Rules without an alias are left unchanged, and an unchanged name skips the tree edit.
    if (alias != null && name != getName()) {
      // A throwaway constant reference supplies a name node with the new text, which then replaces
      // the alias node in place.
      val newAlias = PhpPsiElementFactory.createConstantReference(project, name)
      val newAliasAstNode = newAlias.nameNode!!
      alias.treeParent.replaceChild(alias, newAliasAstNode)
    }
    return this
  }

  override fun getType() = PhpType.EMPTY

  override fun getOriginal(): Method? {
    val rawReference = originalReference
    // Null when the reference is absent or does not resolve.
    return rawReference?.resolve() as Method?
  }

  /**
   * Unlike getName, this gives no fallback, so null means the rule has no alias.
   */
  override fun getAlias(): String? = if (nameNode != null) super.getName() else null

  override fun isInsteadOf(): Boolean {
    val stub = greenStub
    // Without a stub, a class reference child, which is what getOverride returns, marks the rule
    // as an insteadof clause.
    return if (stub != null) stub.isConflictResolution else override != null
  }

  override fun getMethods(): List<Method> {
    val methodReference = originalReference ?: return emptyList()

    val classReference = methodReference.classReference
    // A qualified reference such as A::foo yields exactly one fake method, using the reference's
    // own signature.
    if (classReference != null) {
      val signature = methodReference.signature
      return listOf(TraitUseRuleRenameableFakePsiElement(signature))
    }

    val list = mutableListOf<Method>()
    // An unqualified reference could come from any trait in the enclosing use list, so one
    // candidate is built per trait.
    val use = PhpPsiUtil.getParentByCondition(this, PhpUseList.INSTANCEOF) as PhpUseList
    for (traitUse in use.declarations) {
      val traitClassReference = traitUse.targetReference
      // Trait declarations with no target reference add no candidate.
      if (traitClassReference != null) {
        // For `use A, B { foo as bar; }` this yields "#M" + signature of A + ".foo", and the same
        // for B.
        val sig = "#M${traitClassReference.signature}.${methodReference.name}"
        list.add(TraitUseRuleRenameableFakePsiElement(sig))
      }
    }
    return list
  }

  override fun getAccess(): PhpModifier.Access {
    val stub = greenStub
    return if (stub != null) stub.access else MethodImpl.getAccess(node)
  }

  override fun getTraitNames(): Array<String> {
    val stub = greenStub
    if (stub != null) {
      return stub.traitNames
    }

    val list = mutableListOf<String>()
    val use = PhpPsiUtil.getParentByCondition(this, PhpUseList.INSTANCEOF) as PhpUseList
    for (traitUse in use.declarations) {
      val traitClassReference = traitUse.targetReference
      if (traitClassReference != null) {
        // A trait reference whose FQN is null is recorded as the root namespace "\".
        val fqn = traitClassReference.getFQN() ?: "\\"
        list.add(fqn)
      }
    }
    return list.toTypedArray()
  }

  override fun getOriginalReference() = PsiTreeUtil.getChildOfType(this, MethodReference::class.java)

  override fun getOverride() = PsiTreeUtil.getChildOfType(this, ClassReference::class.java)

  override fun getFQN(): String {
    val methodReference = originalReference
    // The raw text of the method reference, qualifier included, is used. For example, A::foo
    // becomes "\A::foo", and a missing reference gives "\".
    val const = methodReference?.text ?: ""
    return if (StringUtil.startsWithChar(const, '\\')) const else "\\" + const
  }

  /**
   * A Method view of the trait method brought in by this rule. Everything about it except its
   * signature is looked up on demand.
   */
  inner class TraitUseRuleRenameableFakePsiElement(val sig: String) : RenameableFakePsiElement(this@PhpTraitUseRuleImpl), Method {

    override fun getTextOffset() = this@PhpTraitUseRuleImpl.textOffset

    /**
     * This is recomputed on every access. It is null in dumb mode, when the index is not ready, on
     * a guarded re-entry, or when no Method other than this fake matches the signature.
     */
    val original: Method?
      get() =
        GUARD.doPreventingRecursion(this@PhpTraitUseRuleImpl, false) {
          if (!DumbService.isDumb(project)) {
            try {
              for (element in PhpIndex.getInstance(project).getBySignature(sig)) {
                if (element != this && element is Method) {
                  return@doPreventingRecursion element
                }
              }
            }
            catch (ignored: IndexNotReadyException) {
            }
          }
          null
        }


    override fun getMethodType(allowAmbiguity: Boolean) = original?.getMethodType(allowAmbiguity) ?: MethodType.UNDEFINED

    override fun isStatic() = original?.isStatic() ?: false

    override fun isFinal() = original?.isFinal() ?: false

    override fun isAbstract() = original?.isAbstract() ?: false

    /**
     * Access comes from the rule, so a visibility change such as `foo as protected` wins over the
     * trait method's own visibility.
     */
    override fun getAccess() = this@PhpTraitUseRuleImpl.access

    override fun getParameters(): Array<Parameter> = original?.parameters ?: Parameter.EMPTY_ARRAY

    override fun hasRefParams() = original?.hasRefParams() ?: false

    override fun isClosure() = false

    /**
     * The caller's interactive flag is not forwarded; the lookup always passes false.
     */
    override fun getLocalType(interactive: Boolean) = original?.getLocalType(false) ?: PhpType.EMPTY

    override fun getReturnType() = original?.returnType

    override fun getContainingClass() = original?.containingClass

    override fun getModifier(): PhpModifier {
      val modifier = original?.modifier
      return if (modifier != null) {
        // Combines the rule's access with the original's abstractness and static state. For
        // example, `foo as protected` on a public static method yields protected static.
        PhpModifier.instance(access, modifier.abstractness, modifier.state)
      }
      else {
        PhpModifier.PUBLIC_IMPLEMENTED_DYNAMIC
      }
    }

    override fun getNameNode() = original?.nameNode

    override fun getDocComment() = original?.docComment

    override fun processDocs(processor: Processor<PhpDocComment>) {
      original?.processDocs(processor)
    }

    override fun getFQN() = original?.fqn ?: "\\"

    override fun getNamespaceName() = original?.namespaceName ?: "\\"

    override fun isDeprecated() = original?.isDeprecated ?: false

    override fun isInternal() = original?.isInternal ?: false

    /**
     * When the original is not found, the flow comes from a new TraitUseRuleScope.
     */
    override fun getControlFlow() = scope.controlFlow

    override fun getScope() = original?.scope ?: TraitUseRuleScope()

    override fun getPredefinedVariables() = original?.predefinedVariables ?: emptySet()

    override fun getFirstPsiChild() = original?.firstPsiChild

    override fun getNextPsiSibling() = original?.nextPsiSibling

    override fun getPrevPsiSibling() = original?.prevPsiSibling

    override fun getType() = original?.type ?: PhpType.EMPTY

    override fun getNameIdentifier() = this@PhpTraitUseRuleImpl.nameIdentifier

    /**
     * A fake whose original cannot be found reports itself as invalid.
     */
    override fun isValid() = original?.isValid ?: false

    /**
     * The rule's name is used, so an alias is shown rather than the trait method's name.
     */
    override fun getName() = this@PhpTraitUseRuleImpl.name

    override fun getNameCS() = name

    override fun getTypeName() = "Trait use rule method"

    override fun getIcon() = original?.getIcon()

    override fun getDocExceptions() = original?.docExceptions ?: emptySet()

  }
}
