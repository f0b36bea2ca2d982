/*
 * PSI element for one rule inside a PHP trait use block, such as an alias with `as` or a conflict
 * resolution with `insteadof`. Its name, access, conflict flag, overridden methods and trait names
 * come from the stub when there is one and from the AST otherwise. getMethod caches a fake Method
 * for the rule. That fake forwards nearly every query to the real trait method, which it finds
 * through PhpIndex by signature, but it keeps the rule's own name and access. Lookups from the
 * fake are skipped during recursion, in dumb mode and while indexes are not ready.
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
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.PsiModificationTracker
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.IncorrectOperationException
import com.intellij.util.Processor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.PhpIndex
import com.jetbrains.php.codeInsight.PhpScope
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.parser.PhpStubElementTypes
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ClassReference
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.elements.MethodReference
import com.jetbrains.php.lang.psi.elements.Parameter
import com.jetbrains.php.lang.psi.elements.PhpAttribute
import com.jetbrains.php.lang.psi.elements.PhpClass
import com.jetbrains.php.lang.psi.elements.PhpModifier
import com.jetbrains.php.lang.psi.elements.PhpPsiElement
import com.jetbrains.php.lang.psi.elements.PhpReturnType
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule
import com.jetbrains.php.lang.psi.elements.PhpUseList
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.lang.psi.stubs.PhpTraitUseRuleStub
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor
import javax.swing.Icon
import org.jetbrains.annotations.NonNls

/**
 * Built either from an index stub or from a parsed AST node, and both constructors bind the
 * TRAIT_USE_RULE stub type.
 */
class PhpTraitUseRuleImpl : PhpNamedElementImpl<PhpTraitUseRuleStub>, PhpTraitUseRule {
  constructor(stub: PhpTraitUseRuleStub) : super(stub, PhpStubElementTypes.TRAIT_USE_RULE)

  constructor(node: ASTNode) : super(node)

  override fun toString(): String = "TraitUseRule[${text}]"

  override fun accept(visitor: PsiElementVisitor) {
    if (visitor is PhpElementVisitor) visitor.visitPhpTraitUseRule(this) else visitor.visitElement(this)
  }

  /**
   * An alias name node wins. Without one, the name of the referenced method is used, and an empty
   * string results when there is no reference either.
   */
  override fun getName(): String = if (nameNode != null) super.getName() else originalReference?.getName() ?: ""

  @Throws(IncorrectOperationException::class)
  override fun setName(@NonNls name: String): PsiElement {
    // Only rules that already have an alias name node are renamed, and only when the new name
    // differs. Otherwise the element is returned unchanged.
    nameNode?.let {
      if (name != this.getName()) {
        // A constant reference is built only to borrow a name node of the right shape, which then
        // replaces the old one in place.
        val newNode = PhpPsiElementFactory.createConstantReference(project, name).nameNode!!
        it.getTreeParent().replaceChild(it, newNode)
      }
    }

    return this
  }

  override fun getType(): PhpType = PhpType.EMPTY

  /**
   * Resolves the method reference written in the rule, not the fake built by getMethod.
   */
  override fun getOriginal(): Method? = originalReference?.resolve() as Method?

  override fun getAlias(): String? = nameNode?.let { super.getName() }

  /**
   * The stub's conflict-resolution flag is preferred. Without a stub, the rule counts as insteadof
   * when the keyword token is a direct child of its node.
   */
  override fun isInsteadOf(): Boolean =
    (getGreenStub() as? PhpTraitUseRuleStub)?.isConflictResolution()
            ?: (node.findChildByType(PhpTokenTypes.kwINSTEADOF) != null)

  /**
   * The fake method is cached on this element and rebuilt after any PSI modification, because
   * resolution depends on the traits of the enclosing class.
   */
  override fun getMethod(): Method? =
    CachedValuesManager.getManager(project).getCachedValue(this) {
      val methods = getMethodsInternal()
      CachedValueProvider.Result.create(methods, PsiModificationTracker.MODIFICATION_COUNT)
    }

  /**
   * Returns null when the rule has no method reference or no method name, or when the class uses
   * no traits.
   */
  private fun getMethodsInternal(): Method? {
    val reference = originalReference ?: return null

    // Qualified as Trait::method: resolve through the method reference's own signature
    if (reference.firstPsiChild is ClassReference) {
      // For a qualified reference the trait is explicit, so the reference's own signature is
      // enough for the index lookup.
      return TraitUseRuleRenameableFakePsiElement(reference.signature)
    }

    // The rule is assumed to sit inside a class; the non-null assertion throws otherwise.
    val phpClass = PhpPsiUtil.getParentOfClass(this, PhpClass::class.java)!!
    val methodName = reference.getName() ?: return null

    // Signatures of all traits used by the containing class, separated by '|'
    val usedTraitsSignatures = phpClass.traits.asSequence()
      .map { "#C" + it.fqn }
      .joinToString("|")

    // For a class using traits with FQNs \A and \B, the signature is "#C\A|#C\B", and the subclass
    // splits it again on '|'.
    return if (usedTraitsSignatures.isEmpty()) null
      else NonAbsoluteTraitUseRuleRenameableFakePsiElement(usedTraitsSignatures, methodName)
  }

  /**
   * Stub data is used when present. Otherwise only insteadof rules report overrides, each as the
   * override's FQN, a dot and the method name. For example, an override \B with method foo gives
   * "\B.foo".
   */
  override fun getOverriddenMethodFqns(): Collection<String> {
    return (getGreenStub() as? PhpTraitUseRuleStub)?.let { it.getOverriddenMethodFQNs().toList() }
        ?: (if (!isInsteadOf()) emptyList()
            else getOriginalReference()?.getName()?.let { methodName -> getOverrides().map { it.fqn + "." + methodName } } ?: emptyList())
  }

  /**
   * Without a stub, access is read from the modifier tokens of this node by the same helper that
   * methods use.
   */
  override fun getAccess(): PhpModifier.Access =
    (getGreenStub() as? PhpTraitUseRuleStub)?.let { it.getAccess() }
    ?: MethodImpl.getAccess(node)

  override fun getTraitNames(): Array<String> =
    (getGreenStub() as? PhpTraitUseRuleStub)?.getTraitNames()
    ?: (sequence {
      // The enclosing use list is required. A declaration with no target reference is skipped, and
      // one whose reference has no FQN contributes "\".
      for (use in PhpPsiUtil.getParentOfClass(this@PhpTraitUseRuleImpl, PhpUseList::class.java)!!.getDeclarations()) {
        (use.getTargetReference()?.let { yield(it.getFQN() ?: "\\") })
      }
    }).toList().toTypedArray()

  /**
   * Only direct children are searched, so a method reference nested deeper is not found.
   */
  override fun getOriginalReference(): MethodReference? = PsiTreeUtil.getChildOfType(this, MethodReference::class.java)

  /**
   * Direct ClassReference children are the traits named after insteadof, because the trait in a
   * qualified Trait::method reference is a child of the method reference instead.
   */
  override fun getOverrides(): Collection<ClassReference> = PsiTreeUtil.getChildrenOfType(this, ClassReference::class.java)?.toList() ?: emptyList<ClassReference>()

  override fun getFQN(): String {
    val originalReferenceText = getOriginalReference()?.text ?: ""
    // Example: reference text "foo" gives "\foo", and a rule with no reference gives "\".
    return if (StringUtil.startsWithChar(originalReferenceText, '\\')) originalReferenceText else "\\$originalReferenceText"
  }

  /**
   * Fake Method standing for the method the rule makes available, with every query forwarded to
   * the real method found by `sig`.
   */
  open inner class TraitUseRuleRenameableFakePsiElement(private val sig: String) : RenameableFakePsiElement(this@PhpTraitUseRuleImpl), Method {
    /**
     * Navigation lands on the rule itself rather than on the trait's declaration.
     */
    override fun getTextOffset(): Int = this@PhpTraitUseRuleImpl.textOffset

    /**
     * Returns null when this rule's lookup is already running further up the stack, when the
     * project is in dumb mode, or when the index throws IndexNotReadyException.
     */
    fun getOriginal(): Method? = RecursionManager.doPreventingRecursion(this@PhpTraitUseRuleImpl, false) {
      if (!DumbService.isDumb(project)) {
        try {
          return@doPreventingRecursion getOriginalMethod(sig)
        }
        catch (e: IndexNotReadyException) {
        }
      }
      null
    }

    /**
     * The first Method among the index results is used, and any other kinds of element are
     * ignored.
     */
    protected open fun getOriginalMethod(sig: String): Method? {
      for(result in PhpIndex.getInstance(project).getBySignature(sig)) {
        if (result is Method) {
          return result
        }
      }
      return null
    }

    /**
     * Each forwarding member falls back to a neutral value (UNDEFINED, false, empty or null) when
     * the original cannot be found.
     */
    override fun getMethodType(allowAmbiguity: Boolean): Method.MethodType = getOriginal()?.getMethodType(allowAmbiguity) ?: Method.MethodType.UNDEFINED

    override fun isStatic(): Boolean = getOriginal()?.isStatic ?: false

    override fun isFinal(): Boolean = getOriginal()?.isFinal ?: false

    override fun isAbstract(): Boolean = getOriginal()?.isAbstract ?: false

    override fun isReturningByReference(): Boolean = getOriginal()?.isReturningByReference() ?: false

    /**
     * Access comes from the rule, because an alias can change the visibility of the method it
     * names.
     */
    override fun getAccess(): PhpModifier.Access = this@PhpTraitUseRuleImpl.access

    override fun getParameters(): Array<Parameter?> = getOriginal()?.parameters ?: Parameter.EMPTY_ARRAY

    override fun getParameter(index: Int): Parameter? = getOriginal()?.getParameter(index)

    override fun getParameter(name: String?): Parameter? = getOriginal()?.getParameter(name)

    override fun hasRefParams(): Boolean = getOriginal()?.hasRefParams() ?: false

    override fun isClosure(): Boolean = false

    /**
     * The original is always queried with interactive set to false, whatever the caller passed.
     */
    override fun getLocalType(interactive: Boolean): PhpType = getOriginal()?.getLocalType(false) ?: PhpType.EMPTY

    override fun getReturnType(): PhpReturnType? = getOriginal()?.getReturnType()

    override fun getTypeDeclaration(): PhpReturnType? = getOriginal()?.getTypeDeclaration()

    override fun getAttributes(): Collection<PhpAttribute> = emptyList()

    override fun getContainingClass(): PhpClass? = getOriginal()?.getContainingClass()

    /**
     * Combines the rule's access with the original's abstractness and static state, and falls back
     * to public, implemented and dynamic.
     */
    override fun getModifier(): PhpModifier = getOriginal()?.getModifier()?.let { PhpModifier.instance(
      this@PhpTraitUseRuleImpl.access, it.abstractness, it.state
    ) } ?: PhpModifier.PUBLIC_IMPLEMENTED_DYNAMIC

    override fun getNameNode(): ASTNode? = getOriginal()?.getNameNode()

    override fun getDocComment(): PhpDocComment? = getOriginal()?.getDocComment()

    override fun processDocs(processor: Processor<PhpDocComment>) {
      getOriginal()?.processDocs(processor)
    }

    override fun getFQN(): String = getOriginal()?.fqn ?: "\\"

    override fun getNamespaceName(): String = getOriginal()?.getNamespaceName() ?: "\\"

    override fun isDeprecated(): Boolean = getOriginal()?.isDeprecated() ?: false

    override fun isInternal(): Boolean = getOriginal()?.isInternal() ?: false

    /**
     * Without an original, this is whatever an empty anonymous PhpScope returns by default.
     */
    override fun getControlFlow(): PhpControlFlow = scope.getControlFlow()

    override fun getScope(): PhpScope = getOriginal()?.getScope() ?: object : PhpScope {}

    override fun toString(): String = "TraitUseRuleMethod " + name + " " + access

    override fun getPredefinedVariables(): Set<CharSequence> = getOriginal()?.getPredefinedVariables() ?: emptySet()

    override fun getFirstPsiChild(): PhpPsiElement? = getOriginal()?.getFirstPsiChild()

    override fun getNextPsiSibling(): PhpPsiElement? = getOriginal()?.getNextPsiSibling()

    override fun getPrevPsiSibling(): PhpPsiElement? = getOriginal()?.getPrevPsiSibling()

    override fun getType(): PhpType = getOriginal()?.getType() ?: PhpType.EMPTY

    /**
     * The name and identifier come from the rule, so an alias shows up and renames under its own
     * name.
     */
    override fun getNameIdentifier(): PsiElement? = this@PhpTraitUseRuleImpl.getNameIdentifier()

    /**
     * The fake counts as valid only while the original method still resolves.
     */
    override fun isValid(): Boolean = getOriginal()?.isValid ?: false

    override fun getName(): String = this@PhpTraitUseRuleImpl.getName()

    override fun getNameCS(): String = name

    override fun getTypeName(): String = PhpBundle.message("trait.use.rule.type.name")

    override fun getIcon(): Icon? = getOriginal()?.getIcon()

    override fun getDocExceptions(): Collection<String> = getOriginal()?.getDocExceptions() ?: emptySet()
  }
  
  /**
   * Used for unqualified references, where the trait is not named: `sig` lists all used traits,
   * and the method is matched by originalName.
   */
  inner class NonAbsoluteTraitUseRuleRenameableFakePsiElement(containingClassSig: String, val originalName: String) : TraitUseRuleRenameableFakePsiElement(containingClassSig) {

    override fun getOriginalMethod(sig: String): Method? {
      // Traits already searched, so that each is looked into only once
      val visited = mutableSetOf<PhpClass>()
      val index = PhpIndex.getInstance(getProject())
      // Signatures are searched in the class's trait order. Only index hits that are traits count,
      // and the first one that declares a method named originalName wins. A trait that is reached
      // again through another signature is not searched a second time.
      return sig.splitToSequence('|')
                .flatMap { index.getBySignature(it).asSequence() }
                .filterIsInstance<PhpClass>()
                .filter { it.isTrait }
                .map { trait -> if (visited.add(trait)) trait.findMethodByName(originalName) else null }
                .firstOrNull { it != null }
    }
  }
}
