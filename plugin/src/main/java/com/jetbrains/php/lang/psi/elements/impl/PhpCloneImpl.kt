/*
 * PSI element for a PHP clone construct, whose arguments are read from a ParameterList child. The
 * first argument is the cloned object, falling back to the first PSI child when there are no
 * arguments, and its type becomes the type of the whole construct. The optional second argument is
 * exposed by getWithProperties. The companion resolves the object's type to classes through
 * PhpIndex and collects their fields that are visible from the class enclosing the clone, which
 * lets callers list property names.
 */
package com.jetbrains.php.lang.psi.elements.impl

import com.intellij.lang.ASTNode
import com.intellij.psi.PsiElement
import com.jetbrains.php.PhpClassHierarchyUtils
import com.jetbrains.php.PhpIndex
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.ParameterList
import com.jetbrains.php.lang.psi.elements.PhpClass
import com.jetbrains.php.lang.psi.elements.PhpClone
import com.jetbrains.php.lang.psi.elements.PhpPsiElement
import com.jetbrains.php.lang.psi.elements.PhpTypedElement
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpCloneImpl(node: ASTNode) : PhpLanguageConstructImpl(node), PhpClone {

    companion object {
        @JvmStatic
        fun getAllowedPropertiesNames(clone: PhpCloneImpl): Collection<String> {
            // Names are deduplicated because the same field name can come from several resolved
            // classes, for example when the object has a union type.
            return getAllowedProperties(clone)
                .map { it.name }
                .distinct()
                .toList()
        }

        @JvmStatic
        fun getAllowedProperties(clone: PhpCloneImpl): Collection<Field> {
            // Outside any class this is null, so superClasses stays empty and only public fields
            // pass the visibility filter.
            val phpClass = PhpPsiUtil.getParentOfClass(clone, PhpClass::class.java)
            val superClasses = phpClass?.let { PhpClassHierarchyUtils.getSuperClasses(it) } ?: emptyList<PhpClass>()

            val visibleFields = getObjectClasses(clone)
                .flatMap { it.fields }
                .filter { it !is PhpDocProperty } // PHPDoc properties should be skipped
                .filter { f -> fieldIsVisible(f, phpClass, superClasses) }

            return visibleFields
        }

        @JvmStatic
        fun getObjectClasses(clone: PhpCloneImpl): Collection<PhpClass> {
            val typedObj = clone.`object`
            if (typedObj !is PhpTypedElement) {
                return emptyList()
            }

            // Each type string in the global type is resolved separately, so a union type gives
            // the classes of every member, while an unresolved type adds nothing.
            return typedObj.globalType.types
                .flatMap { type -> PhpIndex.getInstance(typedObj.getProject()).getClassesByFQN(type) }
        }

        /**
         * Public fields are always visible. Any other field needs both classes to be known: the
         * same class sees it, a private field from another class is hidden, and a protected field
         * is visible only when its owner is a superclass of the enclosing class.
         */
        private fun fieldIsVisible(field: Field, containingClass: PhpClass?, superClasses: Collection<PhpClass>): Boolean {
            if (field.modifier.isPublic) {
                return true
            }

            val owner = field.containingClass
            if (containingClass != null && owner != null) {
                if (containingClass == owner) {
                    return true
                }
                if (field.modifier.isPrivate) {
                    return false
                }
                return superClasses.contains(owner)
            }

            return false
        }
    }

    override fun getParameterList(): ParameterList? {
        return PhpPsiUtil.getChildByCondition(
            this,
            ParameterList.INSTANCEOF
        ) as ParameterList?
    }

    override fun getParameters(): Array<PsiElement> {
        return parameterList?.parameters ?: emptyArray()
    }

    fun getWithProperties(): PhpPsiElement? {
        val params = parameters
        // A clone with a single argument, such as clone($a), has no second argument, so this
        // returns null.
        if (params.size < 2) {
            return null
        }
        return params[1] as PhpPsiElement
    }

    override fun getParameter(index: Int): PsiElement {
        // An index outside the argument array throws rather than returning null.
        return parameters[index]
    }

    override fun getType(): PhpType {
        val typed = this.`object`
        if (typed !is PhpTypedElement) {
            return PhpType.EMPTY
        }
        return typed.type
    }

    override fun getObject(): PhpPsiElement? {
        val params = parameters
        val obj = params.firstOrNull()
        // With no parameter list or no arguments, the first PSI child is treated as the object.
        return obj as PhpPsiElement? ?: firstPsiChild
    }

    override fun accept(phpElementVisitor: PhpElementVisitor) {
        phpElementVisitor.visitPhpClone(this)
    }
}
