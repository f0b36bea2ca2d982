/*
 * Makes an alias name usable wherever a PhpClass is expected, even though the alias has no class
 * body, stub or AST of its own. Its name, FQN, namespace and type come from the alias FQN. Its
 * name node, text range, parent and renaming come from the declaring function call, through the
 * registered class alias providers. Almost every other class member is forwarded to the original
 * class, found by looking up the original FQN in PhpIndex and following chains of aliases. That
 * lookup is redone on every access. When it yields nothing, each forwarding member falls back to
 * null, false or an empty value.
 */
package com.jetbrains.php.lang.psi.elements.impl

import com.intellij.lang.ASTNode
import com.intellij.navigation.ItemPresentation
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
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
import com.intellij.util.containers.JBIterable
import com.jetbrains.php.PhpClassHierarchyUtils
import com.jetbrains.php.PhpIcons
import com.jetbrains.php.PhpIndex
import com.jetbrains.php.PhpPresentationUtil
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.classAlias.PhpClassAliasUtil
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment
import com.jetbrains.php.lang.parser.PhpStubElementTypes
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ClassReference
import com.jetbrains.php.lang.psi.elements.ExtendsList
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.FunctionReference
import com.jetbrains.php.lang.psi.elements.ImplementsList
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.elements.PhpAttribute
import com.jetbrains.php.lang.psi.elements.PhpClass
import com.jetbrains.php.lang.psi.elements.PhpClassAlias
import com.jetbrains.php.lang.psi.elements.PhpEnumCase
import com.jetbrains.php.lang.psi.elements.PhpModifier
import com.jetbrains.php.lang.psi.elements.PhpPsiElement
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.lang.psi.stubs.PhpClassStub
import com.jetbrains.php.lang.psi.stubs.PhpStubElementType
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

import javax.swing.Icon

/**
 * Holds the alias and original FQNs, the project, and the file in which the alias is declared; the
 * declaring call arrives lazily through referenceProvider.
 */
class PhpClassAliasImpl(
    private val aliasFqn: String,
    private val originalFqn: String,
    private val project: Project,
    private val file: VirtualFile,
    referenceProvider: Lazy<FunctionReference?>,
) : FakePsiElement(), PhpClassAlias {

    /**
     * Delegating to the Lazy means the function reference is produced at most once, on first use;
     * when it is null, the name node, text range, parent and rename all yield null.
     */
    private val reference by referenceProvider

    /**
     * singleOrNull gives null when the index finds no class or more than one, so an ambiguous
     * original counts as unresolved. If the single hit is itself an alias, resolution continues
     * through it. Example: A aliases B and B aliases class C; resolving A looks up B, finds an
     * alias, and asks it with visited {A}, which returns C.
     */
    private fun computeOriginalClass(visited: Set<PhpClassAlias>): PhpClass? {
        val anyByFQN = PhpIndex.getInstance(project).getAnyByFQN(originalFqn)
        val result = anyByFQN.singleOrNull()

        return if (result is PhpClassAliasImpl) {
            result.getOriginalClassInternal(visited)
        }
        else {
            result
        }
    }

    /**
     * Public entry point; each call starts a fresh chain with an empty visited set, and the result
     * is not cached.
     */
    override fun getOriginal(): PhpClass? {
        return getOriginalClassInternal(emptySet())
    }

    /**
     * Returns null in dumb mode, because the index cannot be queried then. For a cycle A→B→A, the
     * visited set reaches {A, B}, A is found in it, and the chain ends with null.
     */
    private fun getOriginalClassInternal(visited: Set<PhpClassAlias>): PhpClass? {
        // The visited set guards against alias cycles
        return if (!DumbService.isDumb(project) && visited.contains(this).not()) {
            computeOriginalClass(visited + this)
        }
        else {
            null
        }
    }

    /**
     * PHP visitors treat the alias exactly like a class declaration; any other visitor gets the
     * FakePsiElement default.
     */
    override fun accept(visitor: PsiElementVisitor) {
        if (visitor is PhpElementVisitor) {
            visitor.visitPhpClass(this)
        }
        else {
            super.accept(visitor)
        }
    }

    /**
     * The type names the alias FQN, not the original's, so type inference sees the alias name
     * itself.
     */
    override fun getType(): PhpType {
        return PhpType().add(fqn).createImmutableType()
    }

    override fun getProject(): Project {
        return project
    }

    /**
     * The first provider that claims the call as an alias declaration supplies the name node; with
     * no reference, or no provider claiming it, there is no name node.
     */
    override fun getNameNode(): ASTNode? {
        reference?.let { alias ->
            for (provider in PhpClassAliasUtil.getClassAliasProviders()) {
                if (provider.isClassAliasDeclaration(alias)) {
                    return provider.getNameNode(alias)
                }
            }
        }
        return null
    }

    override fun getNameIdentifier(): PsiElement? {
        return getNameNode()?.psi
    }

    /**
     * The range covers the whole declaring call, not just the name.
     */
    override fun getTextRange(): TextRange? {
        return reference?.textRange
    }

    /**
     * Falls back to offset 0 when no name node can be found.
     */
    override fun getTextOffset(): Int {
        val originalClassNameNode = getNameNode()
        return originalClassNameNode?.startOffset ?: 0
    }

    override fun getFQN(): String {
        return aliasFqn
    }

    override fun getName(): String {
        // Derived from the alias FQN, so it can differ from the original class's name.
        return PhpLangUtil.toShortName(fqn)
    }

    override fun getNameCS(): String {
        return name
    }

    override fun getNamespaceName(): String {
        return PhpLangUtil.getParentNamespaceFQN(fqn)
    }

    override fun getPresentableFQN(): String {
        return PhpLangUtil.toPresentableFQN(fqn)
    }

    /**
     * PUBLIC_IMPLEMENTED_DYNAMIC is the modifier reported while the original is unresolved.
     */
    override fun getModifier(): PhpModifier {
        return original?.modifier ?: PhpModifier.PUBLIC_IMPLEMENTED_DYNAMIC
    }

    override fun isDeprecated(): Boolean {
        return original?.isDeprecated ?: false
    }

    override fun isInternal(): Boolean {
        return original?.isInternal ?: false
    }

    override fun isAnonymous(): Boolean {
        // Aliases are declarations, but they cannot be anonymous classes.
        return false
    }

    override fun isInterface(): Boolean {
        return original?.isInterface ?: false
    }

    override fun isEnum(): Boolean {
        return original?.isEnum ?: false
    }

    override fun getBackedEnumType(): PhpType {
        return PhpType.EMPTY
    }

    override fun getEnumCases(): Collection<PhpEnumCase> {
        return original?.enumCases ?: emptyList()
    }

    override fun isTrait(): Boolean {
        return original?.isTrait ?: false
    }

    override fun isAbstract(): Boolean {
        return original?.isAbstract ?: false
    }

    override fun isFinal(): Boolean {
        return original?.isFinal ?: false
    }

    override fun isReadonly(): Boolean {
        return original?.isReadonly ?: false
    }

    /**
     * Reports the ordinary class stub element type, although getStub always returns null for an
     * alias.
     */
    fun getElementType(): PhpStubElementType<PhpClassStub, PhpClass> {
        return PhpStubElementTypes.CLASS
    }

    /**
     * The PsiFile is looked up from the VirtualFile on every call and is null when PsiManager
     * finds none.
     */
    override fun getContainingFile(): PsiFile? {
        return PsiManager.getInstance(project).findFile(file)
    }

    override fun isWritable(): Boolean {
        return true
    }

    override fun isValid(): Boolean {
        return true
    }

    /**
     * The declaring function call acts as the parent, which is what getDocComment climbs from.
     */
    override fun getParent(): FunctionReference? {
        return reference
    }

    fun getStub(): PhpClassStub? {
        return null
    }

    override fun getAttributes(): Collection<PhpAttribute> {
        return original?.attributes ?: emptyList()
    }

    /**
     * The alias exposes no PSI children or siblings; navigation goes through the parent call.
     */
    override fun getFirstPsiChild(): Nothing? {
        return null
    }

    override fun getNextPsiSibling(): Nothing? {
        return null
    }

    override fun getPrevPsiSibling(): Nothing? {
        return null
    }

    /**
     * Each call creates a new fake extends list whose parent is the alias. Its references are read
     * from the original's extends list at the time of the query, or are empty when the original is
     * unresolved.
     */
    override fun getExtendsList(): ExtendsList {
        return object : FakePsiElement(), ExtendsList {
            override fun getParent(): PhpClassAliasImpl = this@PhpClassAliasImpl

            override fun getName(): String? = null

            override fun getReferenceElement(): ClassReference? = this@PhpClassAliasImpl.original?.extendsList?.referenceElement

            override fun getReferenceElements(): List<ClassReference> {
                return this@PhpClassAliasImpl.original?.extendsList?.referenceElements ?: emptyList()
            }

            override fun getFirstPsiChild(): Nothing? {
                return null
            }

            override fun getNextPsiSibling(): Nothing? {
                return null
            }

            override fun getPrevPsiSibling(): Nothing? {
                return null
            }
        }
    }

    /**
     * Built the same way as getExtendsList, reading from the original's implements list.
     */
    override fun getImplementsList(): ImplementsList {
        return object : FakePsiElement(), ImplementsList {
            override fun getParent(): PhpClassAliasImpl = this@PhpClassAliasImpl

            override fun getName(): String? = null

            override fun getReferenceElements(): List<ClassReference> {
                return this@PhpClassAliasImpl.original?.implementsList?.referenceElements ?: emptyList()
            }

            override fun getFirstPsiChild(): Nothing? {
                return null
            }

            override fun getNextPsiSibling(): Nothing? {
                return null
            }

            override fun getPrevPsiSibling(): Nothing? {
                return null
            }
        }
    }

    /**
     * The hierarchy, member and lookup methods below all forward to the original, re-resolving it
     * on every call. They return null, false or an empty value when it is unresolved, for example
     * in dumb mode.
     */
    override fun getSuperName(): String? {
        return original?.superName
    }

    override fun getSuperFQN(): String? {
        return original?.superFQN
    }

    override fun getSuperClass(): PhpClass? {
        return original?.superClass
    }

    override fun getSuperClasses(): Collection<PhpClass> {
        return original?.superClasses ?: emptyList()
    }

    override fun getInterfaceNames(): Array<String> {
        return original?.interfaceNames ?: ArrayUtil.EMPTY_STRING_ARRAY
    }

    override fun getImplementedInterfaces(): Array<PhpClass> {
        return original?.implementedInterfaces ?: emptyArray()
    }

    override fun getImplicitEnumInterfaces(): Collection<PhpClass> {
        return original?.implicitEnumInterfaces ?: emptyList()
    }

    override fun hasTraitUses(): Boolean {
        return original?.hasTraitUses() ?: false
    }

    override fun getTraitNames(): Array<String> {
        return original?.traitNames ?: ArrayUtil.EMPTY_STRING_ARRAY
    }

    override fun getTraits(): Array<PhpClass> {
        return original?.traits ?: emptyArray()
    }

    override fun traitUseRules(): JBIterable<PhpTraitUseRule> {
        return original?.traitUseRules() ?: JBIterable.empty()
    }

    override fun getMixinNames(): Array<String> {
        return original?.mixinNames ?: ArrayUtil.EMPTY_STRING_ARRAY
    }

    override fun getMixins(): Array<PhpClass> {
        return original?.mixins ?: emptyArray()
    }

    override fun getTypeDeclaration(): PhpTypeDeclaration? {
        return original?.typeDeclaration
    }

    override fun hasGenericMixins(): Boolean {
        return original?.hasGenericMixins() ?: false
    }

    override fun getMixinsIncludingGeneric(genericInstantiationType: String?): Array<PhpClass> {
        return original?.getMixinsIncludingGeneric(genericInstantiationType) ?: emptyArray()
    }

    override fun getSupers(): Array<PhpClass> {
        return original?.supers ?: emptyArray()
    }

    override fun getFields(): Collection<Field> {
        return original?.fields ?: emptyList()
    }

    override fun getOwnFields(): Array<Field> {
        return original?.ownFields ?: emptyArray()
    }

    override fun getOwnFields(dynamicFieldsOnlyFromConstructor: Boolean): Array<Field> {
        return original?.getOwnFields(dynamicFieldsOnlyFromConstructor) ?: emptyArray()
    }

    override fun getMethods(): Collection<Method> {
        return original?.methods ?: emptyList()
    }

    override fun getOwnMethods(): Array<Method> {
        return original?.ownMethods ?: emptyArray()
    }

    override fun hasStaticMembers(): Boolean {
        return original?.hasStaticMembers() ?: false
    }

    override fun hasOwnStaticMembers(): Boolean {
        return original?.hasOwnStaticMembers() ?: false
    }

    override fun getConstructor(): Method? {
        return original?.constructor
    }

    override fun getOwnConstructor(): Method? {
        return original?.ownConstructor
    }

    override fun findMethodByName(name: CharSequence?): Method? {
        return original?.findMethodByName(name)
    }

    override fun findMethodByName(name: CharSequence?, visited: Collection<PhpClass>): Method? {
        return original?.findMethodByName(name, visited)
    }

    override fun findMethodsByName(name: CharSequence?): Collection<Method> {
        return original?.findMethodsByName(name) ?: emptyList()
    }

    override fun findMethodsByName(name: CharSequence?, visited: HashSet<PhpClass>): Collection<Method> {
        return original?.findMethodsByName(name, visited) ?: emptyList()
    }

    override fun findOwnMethodByName(name: CharSequence?): Method? {
        return original?.findOwnMethodByName(name)
    }

    override fun findFieldByName(name: CharSequence?, findConstant: Boolean): Field? {
        return original?.findFieldByName(name, findConstant)
    }

    override fun getTypeAwareImplicitEnumInterfaces(): Collection<PhpClass> {
        return original?.typeAwareImplicitEnumInterfaces ?: emptyList()
    }

    override fun findOwnFieldByName(name: CharSequence?, findConstant: Boolean): Field? {
        return original?.findOwnFieldByName(name, findConstant)
    }

    override fun findOwnMethodsByName(name: CharSequence?): PhpClass.PhpOverloadedMethods {
        return original?.findOwnMethodsByName(name) ?: PhpClass.PhpOverloadedMethods.EMPTY
    }

    override fun hasMethodTags(): Boolean {
        return original?.hasMethodTags() ?: false
    }

    override fun hasPropertyTags(): Boolean {
        return original?.hasPropertyTags() ?: false
    }

    override fun hasConstructorFields(): Boolean {
        return original?.hasConstructorFields() ?: false
    }

    /**
     * The comparison uses the short name, so renaming to the current name does nothing. The first
     * provider that claims the call rewrites the name node, and the call is returned. Null comes
     * back when the name is unchanged, there is no reference or name node, or no provider claims
     * the call.
     */
    @Throws(IncorrectOperationException::class)
    override fun setName(newName: String): PsiElement? {
        if (name != newName) {
            reference?.let { ref ->
                getNameNode()?.let { node ->
                    for (provider in PhpClassAliasUtil.getClassAliasProviders()) {
                        if (provider.isClassAliasDeclaration(ref)) {
                            provider.setName(node, newName, project)
                            return ref
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Takes the doc comment of the declaring call's parent, such as the statement holding the
     * call, provided that parent is a PhpPsiElement.
     */
    override fun getDocComment(): PhpDocComment? {
        val holder = parent?.parent
        return if (holder is PhpPsiElement) PhpPsiUtil.getDocCommentFor(holder) else null
    }

    /**
     * Walks the class hierarchy starting from this alias. Classes without a doc comment are
     * skipped by returning true, and the walk stops as soon as the processor returns false.
     */
    override fun processDocs(processor: Processor<PhpDocComment>) {
        PhpClassHierarchyUtils.processSuperClasses(this, true, false) { phpClass ->
            val docComment = phpClass.docComment
            docComment == null || processor.process(docComment)
        }
    }

    /**
     * Shows the original's icon when it resolves, otherwise the plain class icon.
     */
    override fun getIcon(): Icon {
        return original?.getIcon() ?: PhpIcons.CLASS
    }

    /**
     * The open flag has no effect; both states get the same icon.
     */
    fun getIcon(open: Boolean): Icon {
        return getIcon()
    }

    override fun getPresentation(): ItemPresentation? {
        return PhpPresentationUtil.getClassPresentation(this)
    }

    /**
     * Two instances for the same alias, original and file are equal even when built separately, so
     * duplicates from separate index lookups collapse in sets and maps. The reference is not part
     * of identity.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PhpClassAliasImpl

        if (aliasFqn != other.aliasFqn) return false
        if (originalFqn != other.originalFqn) return false
        if (file != other.file) return false

        return true
    }

    /**
     * Combines the same three fields used by equals, with the usual multiplier of 31, keeping
     * hashCode consistent with equals.
     */
    override fun hashCode(): Int {
        var result = aliasFqn.hashCode()
        result = 31 * result + originalFqn.hashCode()
        result = 31 * result + file.hashCode()
        return result
    }
}
