/*
 * Adds PHP use statements for the attribute classes that a Symfony live template inserts, once the
 * template text has been expanded. processText finds the PSI element at the caret, then
 * importReference pulls attribute names out of the template text, and importClassReference
 * resolves each one through the PHP index and inserts a use statement into the nearest scope.
 * isEnabled gates the whole path, and the companion object holds the shared alias table and the
 * excluded template keys.
 */
package com.intellij.symfony.liveTemplates

import com.intellij.codeInsight.template.Template
import com.intellij.codeInsight.template.impl.TemplateImpl
import com.intellij.codeInsight.template.impl.TemplateOptionalProcessor
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.symfony.SymfonyBundle
import com.jetbrains.php.PhpIndex
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil
import com.jetbrains.php.lang.psi.PhpGroupUseElement
import com.jetbrains.php.lang.psi.stubs.indexes.PhpAttributesFQNsIndex
import com.jetbrains.php.refactoring.PhpAliasImporter

class SymfonyImportTemplateOptionalProcessor : TemplateOptionalProcessor {
    override fun processText(project: Project?, template: Template?, document: Document?, templateRange: RangeMarker?, editor: Editor?) {
        // Any missing argument or a disabled template ends the processing without changes.
        if (template == null || project == null || editor == null || document == null || !isEnabled(template)) return

        // The caret element only serves to locate the use-statement scope, so a document with no
        // PSI file, or no element at the caret, imports nothing.
        val element = PsiDocumentManager.getInstance(project).getPsiFile(document)?.findElementAt(editor.caretModel.offset) ?: return
        val text = template.templateText

        importReference(project, element, document, text)
    }

    override fun getOptionName(): String {
        return SymfonyBundle.message("template.add.imports")
    }

    override fun isEnabled(template: Template?): Boolean {
        // Only TemplateImpl instances in the "Symfony" group qualify, and the keys listed in
        // complicatedTemplates are excluded even inside that group.
        return template is TemplateImpl && template.groupName == "Symfony" && template.key !in complicatedTemplates
    }

    private fun importReference(project: Project, element: PsiElement, document: Document, templateText: String) {
        // Collects the names used in #[...] attributes of the template text
        val regex = """#\[([^(\[\]]*).|\n*\]""".toRegex()
        val matches = regex.findAll(templateText)
        for (match in matches) {
            // The first capture group is taken as the attribute name; only its last
            // backslash-separated segment is kept, so a qualified name is looked up by its short
            // class name.
            val (attributeName) = match.destructured
            importClassReference(project, element, document, attributeName.substringAfterLast("\\"))
        }
    }

    private fun importClassReference(project: Project, element: PsiElement, document: Document, attributeName: String) {
        // The first class with that short name that PhpAttributesFQNsIndex reports as a root
        // attribute is used; if there is none, nothing is imported.
        val candidate = PhpIndex.getInstance(project)
                            .getClassesByName(attributeName)
                            .firstOrNull { PhpAttributesFQNsIndex.hasRootAttribute(it) } ?: return
        val scope = PhpCodeInsightUtil.findScopeForUseOperator(element) ?: return
        val fqnWithoutAttributeName = candidate.fqn.substringBeforeLast("\\")
        // For \Doctrine\ORM\Mapping\Entity, the namespace \Doctrine\ORM\Mapping maps to "ORM", so
        // the namespace is imported with that alias rather than the class itself.
        val alias = aliases[fqnWithoutAttributeName]
        // Aliased namespaces are imported as a whole under their alias
        val fqn = if (alias == null) candidate.fqn else candidate.fqn.substringBeforeLast("\\")

        // The statement is inserted only when the scope has no class import for this name yet, so
        // repeated attributes add a single import.
        if (PhpCodeInsightUtil.findImportedName(scope, fqn, PhpGroupUseElement.PhpUseKeyword.CLASS) == null) {
            // Committing first keeps the PSI in step with the expanded template text before the
            // use statement changes the PSI.
            PsiDocumentManager.getInstance(project).commitDocument(document)
            PhpAliasImporter.insertUseStatementWithKeyword(null, fqn, alias, scope)
        }
    }

    companion object {
        val aliases = mapOf(
            "\\Doctrine\\ORM\\Mapping" to "ORM",
            "\\Symfony\\Component\\Validator\\Constraints" to "Assert",
        )
        val complicatedTemplates = setOf("command", "entity", "controller")
    }
}
