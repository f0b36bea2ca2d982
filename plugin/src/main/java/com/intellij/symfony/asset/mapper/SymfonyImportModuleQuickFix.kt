/*
 * Quick fix that runs an import map command for one module, with the caller supplying the family
 * name text, the command arguments and a callback run after success.
 */
package com.intellij.symfony.asset.mapper

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.util.IntentionFamilyName
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.PsiUpdateModCommandQuickFix
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

class SymfonyImportModuleQuickFix(
    private val moduleName: String,
    @IntentionFamilyName private val text: String,
    private val command: MutableList<String>,
    private val postActivity: () -> Unit,
): PsiUpdateModCommandQuickFix() {
    override fun getFamilyName(): String = text

    override fun applyFix(project: Project, element: PsiElement, updater: ModPsiUpdater) {
        runImportMapCommand(element.containingFile, element.project, moduleName, command, postActivity)
    }

    /**
     * An empty preview, since applying the fix runs an external process.
     */
    override fun generatePreview(project: Project, previewDescriptor: ProblemDescriptor): IntentionPreviewInfo = IntentionPreviewInfo.EMPTY
}
