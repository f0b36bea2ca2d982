/*
 * Presents a PHP class alias, declared through a function call that a PhpClassAliasProvider
 * recognises, as a PhpClass with no syntax tree of its own. Identity data (FQN, short name,
 * namespace, type) comes from the alias FQN passed in. Structure, members, flags and icon are
 * forwarded to the aliased class, which is looked up once through PhpIndex, and fall back to
 * empty, false or default values when that class can't be resolved. Text position, name node and
 * renaming go through the declaring function reference and whichever provider claims it, and in
 * dumb mode the original is withheld so no index lookup happens then.
 */
package com.jetbrains.php.lang.psi.elements.impl

import com.intellij.lang.ASTNode
import com.intellij.navigation.ItemPresentation
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.RecursionManager
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.FakePsiElement
import com.intellij.util.ArrayUtil
import com.intellij.util.IncorrectOperationException
import com.intellij.util.Processor
import com.intellij.util.containers.MultiMap
import com.jetbrains.php.PhpClassHierarchyUtils
import com.jetbrains.php.PhpIcons
import com.jetbrains.php.PhpIndex
import com.jetbrains.php.PhpPresentationUtil
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.classAlias.PhpClassAliasProvider
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment
import com.jetbrains.php.lang.parser.PhpStubElementTypes
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ClassReference
import com.jetbrains.php.lang.psi.elements.ExtendsList
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.FunctionReference
import com.jetbrains.php.lang.psi.elements.ImplementsList
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.elements.PhpClass
import com.jetbrains.php.lang.psi.elements.PhpClassAlias
import com.jetbrains.php.lang.psi.elements.PhpModifier
import com.jetbrains.php.lang.psi.elements.PhpPsiElement
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.lang.psi.stubs.PhpClassStub
import com.jetbrains.php.lang.psi.stubs.PhpStubElementType
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

import javax.swing.Icon

/**
 * The declaring call arrives as a Lazy, so it is only computed when something first needs the name
 * node, text range, parent or a rename.
 */
class PhpClassAliasImpl(
    private val aliasFqn: String,
    private val originalFqn: String,
    private val project: Project,
    private val file: VirtualFile,
    referenceProvider: Lazy<FunctionReference?>
) : FakePsiElement(), PhpClassAlias {

    /**
     * Null when the Lazy yields nothing; name node, text range, text offset fallback, parent and
     * rename then all degrade to null or zero.
     */
    private val reference: FunctionReference? by referenceProvider

    private val originalClass: PhpClass? by lazy {
        // The guard stops endless resolution when aliases point at each other, for example A
        // aliasing B and B aliasing A; on re-entry doPreventingRecursion returns null, so that
        // original stays unresolved.
        GUARD.doPreventingRecursion(this, false) {
            // singleOrNull makes both zero matches and several matches for the FQN count as
            // unresolved, so an ambiguous target yields null rather than an arbitrary class.
            PhpIndex.getInstance(project)
                .getAnyByFQN(originalFqn)
                .singleOrNull()
                .let {
                    // unwrap possible aliases of aliases
                    if (it is PhpClassAliasImpl) it.original else it
                }
        }
    }

    /**
     * Dumb mode is checked on every call before the lazy value is touched, so the index lookup
     * runs only once indexing is available, and its result is cached from then on.
     */
    override fun getOriginal(): PhpClass? = if (DumbService.isDumb(project)) null else originalClass

    /**
     * PHP visitors handle the alias exactly like a real class declaration.
     */
    override fun accept(visitor: PsiElementVisitor) = if (visitor is PhpElementVisitor) visitor.visitPhpClass(this) else super.accept(visitor)

    /**
     * The type names the alias FQN, not the original's, so type checks see the alias name.
     */
    override fun getType(): PhpType = PhpType().add(fqn)

    override fun getProject(): Project = project

    override fun getNameNode(): ASTNode? {
        return reference?.let {
            // The first provider that accepts the call as an alias declaration supplies the name
            // node; if none accepts it, the result is null.
            PhpClassAliasProvider.PROVIDERS.find { provider -> provider.isClassAliasDeclaration(it) }?.getNameNode(it)
        }
    }

    override fun getNameIdentifier(): PsiElement? = nameNode?.psi

    override fun getTextRange(): TextRange? = reference?.textRange

    /**
     * Falls back to offset 0 when there is no name node.
     */
    override fun getTextOffset(): Int = nameNode?.startOffset ?: 0

    override fun getFQN(): String = aliasFqn

    /**
     * Takes the last segment of the alias FQN, so an alias "\A\B\Foo" is named "Foo".
     */
    override fun getName(): String = PhpLangUtil.toShortName(fqn)

    override fun getNameCS(): String = name

    override fun getNamespaceName(): String = PhpLangUtil.getParentNamespaceFQN(fqn)

    override fun getPresentableFQN(): String = PhpLangUtil.toPresentableFQN(fqn)

    /**
     * An unresolved alias reports a public, implemented, dynamic modifier.
     */
    override fun getModifier(): PhpModifier = original?.modifier ?: PhpModifier.PUBLIC_IMPLEMENTED_DYNAMIC

    override fun isDeprecated(): Boolean = original?.isDeprecated ?: false

    override fun isInternal(): Boolean = original?.isInternal ?: false

    override fun isAnonymous(): Boolean = original?.isAnonymous ?: false

    override fun isInterface(): Boolean = original?.isInterface ?: false

    override fun isTrait(): Boolean = original?.isTrait ?: false

    override fun isAbstract(): Boolean = original?.isAbstract ?: false

    override fun isFinal(): Boolean = original?.isFinal ?: false

    override fun getElementType(): PhpStubElementType<PhpClassStub, PhpClass> = PhpStubElementTypes.CLASS

    /**
     * Looked up from the virtual file on every call; null if PsiManager has no PSI file for it.
     */
    override fun getContainingFile(): PsiFile? = PsiManager.getInstance(project).findFile(file)

    /**
     * Both flags are reported as true unconditionally, without checking the reference or the
     * original.
     */
    override fun isWritable(): Boolean = true

    override fun isValid(): Boolean = true

    /**
     * The declaring call is the parent, which getDocComment climbs from.
     */
    override fun getParent(): FunctionReference? = reference

    override fun getStub(): Nothing? = null

    override fun getFirstPsiChild(): Nothing? = null

    override fun getNextPsiSibling(): Nothing? = null

    override fun getPrevPsiSibling(): Nothing? = null

    /**
     * A new wrapper is built on each call; its reference elements come from the original's extends
     * list and are empty when it is unresolved.
     */
    override fun getExtendsList(): ExtendsList = object : FakePsiElement(), ExtendsList {
        override fun getParent(): PhpClassAliasImpl = this@PhpClassAliasImpl

        override fun getReferenceElements(): List<ClassReference> = original?.extendsList?.referenceElements ?: emptyList()

        override fun getFirstPsiChild(): Nothing? = null

        override fun getNextPsiSibling(): Nothing? = null

        override fun getPrevPsiSibling(): Nothing? = null
    }

    /**
     * Same scheme as getExtendsList, reading the original's implements list.
     */
    override fun getImplementsList(): ImplementsList = object : FakePsiElement(), ImplementsList {
        override fun getParent(): PhpClassAliasImpl = this@PhpClassAliasImpl

        override fun getReferenceElements(): List<ClassReference> = original?.implementsList?.referenceElements ?: emptyList()

        override fun getFirstPsiChild(): Nothing? = null

        override fun getNextPsiSibling(): Nothing? = null

        override fun getPrevPsiSibling(): Nothing? = null
    }

    /**
     * From here on, every hierarchy and member query is forwarded to the original, with null,
     * false or an empty collection when it is unresolved.
     */
    override fun getSuperName(): String? = original?.superName

    override fun getSuperFQN(): String? = original?.superFQN

    override fun getSuperClass(): PhpClass? = original?.superClass

    override fun getInterfaceNames(): Array<String> = original?.interfaceNames ?: ArrayUtil.EMPTY_STRING_ARRAY

    override fun getImplementedInterfaces(): Array<PhpClass> = original?.implementedInterfaces ?: emptyArray()

    override fun hasTraitUses(): Boolean = original?.hasTraitUses() ?: false

    override fun getTraitNames(): Array<String> = original?.traitNames ?: ArrayUtil.EMPTY_STRING_ARRAY

    override fun getTraits(): Array<PhpClass> = original?.traits ?: emptyArray()

    override fun getTraitUseRules(): List<PhpTraitUseRule> = original?.traitUseRules ?: emptyList()

    override fun getMixinNames(): Array<String> = original?.mixinNames ?: ArrayUtil.EMPTY_STRING_ARRAY

    override fun getMixins(): Array<PhpClass> = original?.mixins ?: emptyArray()

    override fun getSupers(): Array<PhpClass> = original?.supers ?: emptyArray()

    override fun getFields(): Collection<Field> = original?.fields ?: emptyList()

    override fun getOwnFields(): Array<Field> = original?.ownFields ?: emptyArray()

    override fun getOwnFieldMap(): MultiMap<CharSequence, Field> = original?.ownFieldMap ?: MultiMap.empty()

    override fun getMethods(): Collection<Method> = original?.methods ?: emptyList()

    override fun getOwnMethods(): Array<Method> = original?.ownMethods ?: emptyArray()

    override fun hasStaticMembers(): Boolean = original?.hasStaticMembers() ?: false

    override fun hasOwnStaticMembers(): Boolean = original?.hasOwnStaticMembers() ?: false

    override fun getConstructor(): Method? = original?.constructor

    override fun getOwnConstructor(): Method? = original?.ownConstructor

    override fun findMethodByName(name: CharSequence?): Method? = original?.findMethodByName(name)

    override fun findOwnMethodByName(name: CharSequence?): Method? = original?.findOwnMethodByName(name)

    override fun findFieldByName(name: CharSequence?, findConstant: Boolean): Field? = original?.findFieldByName(name, findConstant)

    override fun findOwnFieldByName(name: CharSequence?, findConstant: Boolean): Field? = original?.findOwnFieldByName(name, findConstant)

    override fun hasMethodTags(): Boolean = original?.hasMethodTags() ?: false

    override fun hasPropertyTags(): Boolean = original?.hasPropertyTags() ?: false

    override fun hasConstructorFields(): Boolean = original?.hasConstructorFields() ?: false

    @Throws(IncorrectOperationException::class)
    override fun setName(newName: String): PsiElement? {
        // Renaming to the current name is a no-op that returns null.
        if (name != newName) {
            reference?.let {
                nameNode?.let { node ->
                    PhpClassAliasProvider.PROVIDERS.find { provider -> provider.isClassAliasDeclaration(it) }?.let { provider ->
                        provider.setName(node, newName, project)
                        // The first provider that claims the call rewrites the name node, and the
                        // call is returned as the renamed element.
                        return it
                    }
                }
            }
        }

        // Reached when the name is unchanged, or when no reference, name node or claiming provider
        // exists.
        return null
    }

    /**
     * Reads the doc comment attached to the element enclosing the declaring call, but only when
     * that element is a PhpPsiElement.
     */
    override fun getDocComment(): PhpDocComment? = parent?.parent?.let { if (it is PhpPsiElement) PhpPsiUtil.getDocCommentFor(it) else null }

    override fun processDocs(processor: Processor<PhpDocComment>) {
        // Feeds the doc comment of each class that processSuperClasses visits for this alias's
        // hierarchy into the processor.
        PhpClassHierarchyUtils.processSuperClasses(this, true, false) { !processor.process(it.docComment) }
    }

    /**
     * Uses the original's icon so the alias looks like the class, interface or trait it stands
     * for.
     */
    override fun getIcon(): Icon = original?.icon ?: PhpIcons.CLASS

    /**
     * The open state makes no difference.
     */
    override fun getIcon(open: Boolean): Icon = icon

    override fun getPresentation(): ItemPresentation = PhpPresentationUtil.getClassPresentation(this)

    override fun toString(): String = "PhpClassAlias: $name"

    companion object {

        /**
         * A single guard is shared by all instances and keyed by the alias object, so recursion is
         * caught across whole alias chains.
         */
        private val GUARD = RecursionManager.createGuard("PhpClassAliasImpl")
    }
}
