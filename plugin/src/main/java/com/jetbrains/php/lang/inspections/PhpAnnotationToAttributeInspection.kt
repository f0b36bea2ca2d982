/*
 * Base for inspections that turn a framework's doc-comment annotations into PHP 8 attributes.
 * buildVisitor hands this inspection and the problems holder to AnnotationVisitor. Subclasses must
 * supply the framework name, a tool version check and an attribute FQN for each name, while the
 * open hooks add nothing by default. createAttributeText rewrites an annotation's argument text
 * into attribute syntax. The nested quick fix takes that text, strips the tag from its doc comment
 * and adds the attribute to the declaration.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.codeInspection.util.InspectionMessage
import com.intellij.codeInspection.util.IntentionFamilyName
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.PsiUpdateModCommandQuickFix
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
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
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Constant
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.PhpAttributesList
import com.jetbrains.php.lang.psi.elements.PhpAttributesOwner
import com.jetbrains.php.lang.psi.elements.PhpEnumCase

abstract class PhpAnnotationToAttributeInspection : PhpInspection() {
    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
        return AnnotationVisitor(this, holder)
    }

    open fun getAlias(attributeName: String): String {
        return ""
    }

    open fun isAttributeDeprecated(attributeName: String): Boolean {
        return false
    }

    /**
     * Returns the attribute name followed by the converted argument text, or null for a nested or
     * valueless tag; with name Route and value ("/x", methods={"GET"}), step 133 gives
     * methods:{"GET"} and the brace loop gives Route("/x", methods:["GET"]).
     */
    open fun createAttributeText(tag: PhpDocTag, attributeName: String): String? {

        // Tags that have another tag among their ancestors, searched up to the enclosing doc
        // comment, are not converted.
        if (PhpPsiUtil.getParentByCondition<PsiElement>(tag, PhpDocTag.INSTANCEOF, PhpDocComment.INSTANCEOF) != null) {
            return null
        }

        // The value is the text of the element right after the tag's first child.
        val tagValue: String = tag.firstChild.nextSibling?.text ?: return null
        // A class constant after = becomes a string, so (entity=User::class) turns into
        // (entity="User"); the greedy group runs to the last ::class on the line.
        var value = tagValue.replace("""=(.*)::class""".toRegex(), """="$1"""")
        // Matches an = inside a brace, with no @ or } between the brace and the =, and no >
        // between the = and the closing }.
        val arrayHashElement = """(\{[^@}]*?)=([^>]*?})""".toRegex()

        // turn every `=` inside braces into `=>` until nothing changes
        do {
            // For {a=1, b=2} the first pass gives {a=>1, b=2} and the second {a=>1, b=>2}; after
            // that no bare = is left inside the braces, so the loop stops.
            value = arrayHashElement.replace(value, "$1=>$2")
        } while (value != arrayHashElement.replace(value, "$1=>$2"))

        // Colons outside quotes become => array keys, and each @ becomes new, so a nested
        // annotation turns into an object creation.
        value = replaceColonsOutsideQuotes(value).replace("@", "new ")
        // Each asterisk, together with the whitespace around it, shrinks to one space, which drops
        // the leading asterisks of a multi-line annotation.
        value = """[\s\n]*\*[\s\n]*""".toRegex().replace(value, " ")

        // Any = that is not part of => becomes a colon, the named-argument form: name="x" gives
        // name:"x".
        val attributeValue = """=([^>])""".toRegex().replace(value, ":$1")
        var doubleQuote = 0
        var singleQuote = 0
        val sb = StringBuilder()

        // Braces become array brackets only outside quotes. Quote state is the parity of the quote
        // counts seen so far; a quote inside the other kind of quote is not counted, and escaped
        // quotes still count.
        for (c in attributeValue) {
            var toAppend = c
            if (doubleQuote % 2 == 0 && singleQuote % 2 == 0) {
                if (c == '{') toAppend = '['
                if (c == '}') toAppend = ']'
            }
            if (c == '"' && singleQuote % 2 == 0) doubleQuote++
            if (c == '\'' && doubleQuote % 2 == 0) singleQuote++
            sb.append(toAppend)
        }
        return attributeName + sb.toString()
    }

    /**
     * A backslash copies the next character unchanged, so an escaped quote does not toggle quote
     * state; for {"a:b": 1} the result is {"a:b"=> 1}.
     */
    protected fun replaceColonsOutsideQuotes(input: String): String {
        val result = StringBuilder(input.length + 16)
        var inDoubleQuote = false
        var inSingleQuote = false
        var prevBackslash = false

        for (c in input) {
            if (prevBackslash) {
                prevBackslash = false
                result.append(c)
                continue
            }
            if (c == '\\') {
                prevBackslash = true
                result.append(c)
                continue
            }
            if (c == '"' && !inSingleQuote) {
                inDoubleQuote = !inDoubleQuote
                result.append(c)
                continue
            }
            if (c == '\'' && !inDoubleQuote) {
                inSingleQuote = !inSingleQuote
                result.append(c)
                continue
            }
            if (c == ':' && !inDoubleQuote && !inSingleQuote) {
                result.append("=>")
            } else {
                result.append(c)
            }
        }
        return result.toString()
    }

    protected abstract fun getFrameworkName(): String

    protected val frameworkName: String
        /**
         * The JVM name is changed so this getter does not clash with the abstract getFrameworkName
         * method.
         */
        @JvmName("frameworkNameText") get() = getFrameworkName()


    protected abstract fun checkToolVersion(project: Project): Boolean

    protected open fun replaceWithClassString(attributesList: PhpAttributesList?): String? {
        return null
    }

    protected abstract fun getAttributeFqn(attributeName: String): String

    open fun getHighlightedRange(tag: PhpDocTag): TextRange? {
        return null
    }

    open fun getProblemHighlightType(project: Project, file: VirtualFile): ProblemHighlightType {
        return ProblemHighlightType.WEAK_WARNING
    }

    open fun getProblemDescription(problemHighlightType: ProblemHighlightType): @InspectionMessage String {
        return PhpBundle.message("inspection.php.annotation.can.be.replaced.with.attribute", this.frameworkName)
    }

    override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel {
        return PhpLanguageLevel.PHP800
    }

    class PhpReplaceAnnotationWithAttributeQuickFix(private val attributeText: String) : PsiUpdateModCommandQuickFix() {
        override fun getFamilyName(): @IntentionFamilyName String {
            return PhpBundle.message("inspection.php.replace.annotation.with.attribute")
        }

        override fun applyFix(project: Project, element: PsiElement, updater: ModPsiUpdater) {
            val tag = element as? PhpDocTag ?: return
            val comment = PhpPsiUtil.getParentByCondition(tag, PhpDocComment.INSTANCEOF, PhpFile.INSTANCEOF) as? PhpDocComment
            if (comment == null) {
                return
            }

            val docOwner = getDocOwner(comment) ?: return
            if (docOwner !is PhpAttributesOwner) return
            // A comment holding nothing but this tag is removed whole; otherwise only the tag's
            // own line is removed.
            if (isEmptyDocComment(tag)) {
                comment.delete()
            }
            else {
                // Deletes what lies between the tag and the start of its line, reading prevSibling
                // again after each delete, and then removes that line's leading asterisk.
                while (tag.prevSibling != null &&
                       !PhpPsiUtil.isOfType(tag.prevSibling, PhpDocTokenTypes.DOC_LEADING_ASTERISK) &&
                       !PhpPsiUtil.isOfType(tag.prevSibling, PhpDocTokenTypes.DOC_COMMENT_START)) {
                    tag.prevSibling.delete()
                }
                if (PhpPsiUtil.isOfType(tag.prevSibling, PhpDocTokenTypes.DOC_LEADING_ASTERISK)) {
                    tag.prevSibling.delete()
                }

                // @testWith keeps its data on the following lines, so everything after it up to
                // the next tag or the comment end is deleted as well.
                if(tag.name == "@testWith"){
                    while (!(tag.nextSibling is PhpDocTag) && !PhpPsiUtil.isOfType(tag.nextSibling, PhpDocTokenTypes.DOC_COMMENT_END)) {
                        tag.nextSibling?.delete()
                    }
                }

                tag.delete()
            }

            PhpAddAttributeQuickFixBase.addAttribute(docOwner, attributeText)
        }

        /**
         * For a field, enum case or constant, the parent element is used instead, and applyFix
         * then requires it to own attributes.
         */
        private fun getDocOwner(comment: PhpDocComment): PsiElement? {
            var docOwner: PsiElement = comment.owner ?: return null
            if (docOwner is Field || docOwner is PhpEnumCase || docOwner is Constant) {
                docOwner = docOwner.parent
            }
            return docOwner
        }

        private fun isEmptyDocComment(tag: PhpDocTag): Boolean {
            val next = PhpPsiUtil.getNextSiblingByCondition<PsiElement>(tag) { e ->
                if (tag.name == "@testWith") {
                    e is PhpDocTag || PhpPsiUtil.isOfType(e, PhpDocTokenTypes.DOC_COMMENT_END)
                } else {
                    !PhpPsiUtil.isOfType(e, PhpDocTokenTypes.DOC_LEADING_ASTERISK) && e !is PsiWhiteSpace
                }
            }
            val prev = PhpPsiUtil.getPrevSiblingByCondition<PsiElement>(tag) { e -> !PhpPsiUtil.isOfType(e, PhpDocTokenTypes.DOC_LEADING_ASTERISK) && e !is PsiWhiteSpace }
            return PhpPsiUtil.isOfType(prev, PhpDocTokenTypes.DOC_COMMENT_START) && PhpPsiUtil.isOfType(next, PhpDocTokenTypes.DOC_COMMENT_END)
        }
    }
}
