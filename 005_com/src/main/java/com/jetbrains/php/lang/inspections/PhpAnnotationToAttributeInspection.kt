/*
 * Reports PHPDoc annotation tags that can be rewritten as PHP 8 attributes, and offers a quick fix
 * that removes the tag and adds the attribute to the documented element. The visitor splits the
 * tag name into a short attribute name and a namespace, checks them against the subclass's fully
 * qualified name or alias, and converts the tag's value text into attribute argument syntax. A tag
 * is reported only when the factory can parse the result. Subclasses supply the tool version
 * check, the attribute FQN, the framework name, and optionally an alias, a highlight range and a
 * class-string rewrite.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiWhiteSpace
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag
import com.jetbrains.php.lang.inspections.attributes.PhpAddAttributeQuickFixBase
import com.jetbrains.php.lang.psi.PhpFile
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Constant
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.PhpAttributesList
import com.jetbrains.php.lang.psi.elements.PhpAttributesOwner
import com.jetbrains.php.lang.psi.elements.PhpEnumCase
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor
import java.util.Locale

abstract class PhpAnnotationToAttributeInspection : PhpInspection() {

    protected abstract fun checkToolVersion(project: Project): Boolean

    protected abstract fun getAttributeFqn(attributeName: String): String

    protected abstract fun getFrameworkName(): String

    open fun getAlias(attributeName: String): String = ""

    open fun createAttributeText(tag: PhpDocTag, attributeName: String): String? {
        // nested tags are not converted on their own
        if (PhpPsiUtil.getParentByCondition<PsiElement>(tag, PhpDocTag.INSTANCEOF, PhpDocComment.INSTANCEOF) != null) return null

        // The value is the sibling right after the tag's first child; a tag with nothing after its
        // name yields no attribute.
        var tagValue = tag.firstChild.nextSibling?.text ?: return null
        // turn `{key=value}` hash elements into `{key=>value}` until nothing changes
        val regex = """(\{[^@}]*?)=([^>]*?})""".toRegex()
        // Each pass converts one `=` per brace group, so the loop repeats until the text stops
        // changing: `{a=1, b=2}` becomes `{a=>1, b=2}`, then `{a=>1, b=>2}`, and the third pass
        // changes nothing.
        do {
            tagValue = regex.replace(tagValue, "$1=>$2")
        } while (tagValue != regex.replace(tagValue, "$1=>$2"))

        // A nested annotation such as `@Foo(...)` becomes object construction `new Foo(...)`.
        tagValue = tagValue
            .replace(":", "=>")
            .replace("@", "new ")

        // drop leading doc comment asterisks of continuation lines
        tagValue = """[\s\n]*\*[\s\n]*""".toRegex().replace(tagValue, " ")
        // Any `=` still not followed by `>` is a named argument, so `(name="x")` becomes
        // `(name:"x")`; the `=>` inserted earlier is not matched.
        tagValue = """=([^>])""".toRegex().replace(tagValue, ":$1")

        // braces outside of string literals become array brackets
        var doubleQuote = 0
        var singleQuote = 0
        val newTagValue = StringBuilder()
        for (symbol in tagValue) {
            var toAppend = symbol
            if (doubleQuote % 2 == 0 && singleQuote % 2 == 0) {
                if (symbol == '{') toAppend = '['
                if (symbol == '}') toAppend = ']'
            }
            if (symbol == '"' && singleQuote % 2 == 0) doubleQuote++
            if (symbol == '\'' && doubleQuote % 2 == 0) singleQuote++
            newTagValue.append(toAppend)
        }
        // For example, `Route` plus `("/a", methods={"GET"})` gives `Route("/a",
        // methods:["GET"])`.
        return "$attributeName$newTagValue"
    }


    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor =
        object : PhpElementVisitor() {
            override fun visitPhpDocTag(tag: PhpDocTag) {
                if (!checkToolVersion(holder.project)) return
                if (tag.name.isEmpty()) return
                // For `@ORM\Column` the attribute name is `Column` and the namespace is `ORM`; a
                // tag without a backslash has an empty namespace.
                val attributeName = tag.name.trimStart('@').substringAfterLast("\\").replaceFirstChar { it.titlecase(Locale.getDefault()) }
                val namespace = tag.name.trimStart('@').substringBeforeLast("\\", "")
                val fqn = getAttributeFqn(attributeName)
                // A namespaced tag is kept only if its namespace appears in the FQN or equals the
                // alias; tags without a namespace always pass.
                if (namespace.isNotEmpty() && !fqn.contains(namespace) && getAlias(attributeName) != namespace) return

                val attributeText = createAttributeText(tag, attributeName) ?: return
                // The factory throws AssertionError when the text cannot be parsed as an
                // attribute, and such a tag is not reported.
                val attributesList = try {
                    PhpPsiElementFactory.createAttributesList(holder.project, "$fqn$attributeText")
                } catch (e: AssertionError) {
                    return
                }
                holder.registerProblem(
                    tag,
                    getHighlightedRange(tag),
                    PhpBundle.message("inspection.php.annotation.can.be.replaced.with.attribute", getFrameworkName()),
                    PhpReplaceAnnotationWithAttributeQuickFix(replaceWithClassString(attributesList) ?: "$fqn$attributeText")
                )
            }
        }

    protected open fun replaceWithClassString(attributesList: PhpAttributesList?): String? = null

    open fun getHighlightedRange(tag: PhpDocTag): TextRange? = null

    /**
     * Attributes exist only from PHP 8.0, so the inspection does not run below that level.
     */
    override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel = PhpLanguageLevel.PHP800


    class PhpReplaceAnnotationWithAttributeQuickFix(private val attributeText: String) : LocalQuickFix {
        override fun getFamilyName(): String = PhpBundle.message("inspection.php.replace.annotation.with.attribute")

        override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
            val tag = descriptor.psiElement as? PhpDocTag ?: return
            // The search for the enclosing doc comment stops at the file.
            val comment = PhpPsiUtil.getParentByCondition<PhpDocComment>(tag, PhpDocComment.INSTANCEOF, PhpFile.INSTANCEOF) ?: return
            val docOwner = getDocOwner(comment) ?: return
            if (docOwner !is PhpAttributesOwner) return

            // When the tag is the comment's only content, the whole doc comment is removed instead
            // of leaving an empty one.
            if (isEmptyDocComment(tag)) {
                comment.delete()
            } else {
                // Deletes everything back to the leading asterisk, and then the asterisk itself,
                // so the tag's whole line disappears.
                while (!PhpPsiUtil.isOfType(tag.prevSibling, PhpDocTokenTypes.DOC_LEADING_ASTERISK)) {
                    tag.prevSibling.delete()
                }
                tag.prevSibling.delete()
                // `@testWith` carries data rows on the following lines, so every sibling up to the
                // next tag or the comment end is removed with it.
                if (tag.name == "@testWith") {
                    while (tag.nextSibling !is PhpDocTag && !PhpPsiUtil.isOfType(tag.nextSibling, PhpDocTokenTypes.DOC_COMMENT_END)) {
                        tag.nextSibling?.delete()
                    }
                }
                tag.delete()
            }

            if (docOwner !is PhpAttributesOwner) return
            // The attribute is added only after the annotation has been removed from the comment.
            PhpAddAttributeQuickFixBase.addAttribute(docOwner, attributeText)
        }

        private fun getDocOwner(comment: PhpDocComment): PsiElement? {
            val docOwner = comment.owner ?: return null
            // For fields, enum cases and constants, the attribute goes on the parent element, not
            // on the documented element itself.
            if (docOwner is Field || docOwner is PhpEnumCase) return docOwner.parent
            if (docOwner is Constant) return docOwner.parent
            return docOwner
        }

        private fun isEmptyDocComment(tag: PhpDocTag): Boolean {
            val next = PhpPsiUtil.getNextSiblingByCondition<PsiElement>(tag) { element ->
                if (tag.name == "@testWith") {
                    element is PhpDocTag || PhpPsiUtil.isOfType(element, PhpDocTokenTypes.DOC_COMMENT_END)
                } else {
                    !PhpPsiUtil.isOfType(element, PhpDocTokenTypes.DOC_LEADING_ASTERISK) && element !is PsiWhiteSpace
                }
            }
            val prev = PhpPsiUtil.getPrevSiblingByCondition<PsiElement>(tag) { element ->
                !PhpPsiUtil.isOfType(element, PhpDocTokenTypes.DOC_LEADING_ASTERISK) && element !is PsiWhiteSpace
            }
            return PhpPsiUtil.isOfType(prev, PhpDocTokenTypes.DOC_COMMENT_START) && PhpPsiUtil.isOfType(next, PhpDocTokenTypes.DOC_COMMENT_END)
        }
    }
}
