/*
 * Creates composer.json in the project's Composer parent folder, listing the given require and
 * require-dev dependencies, then reformats it and opens it in an editor. createComposerJsonFile
 * returns null when there is no project or folder, when composer.json already exists, or when the
 * new file isn't found in the VFS. In that case generateComposerProject does nothing further.
 */
@file:JvmName("PhpNewProjectWizardKt")

package com.jetbrains.php

import com.intellij.codeInsight.actions.ReformatCodeProcessor
import com.intellij.ide.util.EditorHelper
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.jetbrains.php.composer.ComposerInitSupportAction
import java.nio.file.Files
import java.nio.file.Paths

fun Project.generateComposerProject(
  requireDevDependencies: List<ComposerDependency>,
  requireDependencies: List<ComposerDependency>,
) {
  val composerJsonFile = createComposerJsonFile(requireDevDependencies, requireDependencies) ?: return
  reformatAndOpenFile(composerJsonFile)
}

fun Project?.createComposerJsonFile(
  requireDevDependencies: List<ComposerDependency>,
  requireDependencies: List<ComposerDependency>,
): VirtualFile? {
  if (this == null) return null

  val folder = ComposerInitSupportAction.getParentFolder(this) ?: return null

  val composerJsonPath = Paths.get(folder.path, "composer.json")

  // An existing composer.json is left alone and never overwritten.
  if (Files.exists(composerJsonPath)) return null
  val file = VfsUtil.findFile(Files.createFile(composerJsonPath), true) ?: return null
  VfsUtil.markDirtyAndRefresh(false, false, false, file)

  FileDocumentManager.getInstance().saveAllDocuments()

  // Builds one JSON member. For example, deps a 1.0 and b 2.0 with section require give "require"
  // : {"a" : "1.0", "b" : "2.0"}. An empty list gives an empty string, so that section is dropped
  // below.
  fun createRequireSection(dep: List<ComposerDependency>, section: String): String {
    return dep
      .asSequence()
      .map { """ "${it.name}" : "${it.version}" """.trim() }
      .joinToString(", ")
      .let {
        if (it.isEmpty()) it
        else """ "$section" : {$it} """.trim()
      }
  }

  val requireDevSection = createRequireSection(requireDevDependencies, "require-dev")
  val requireSection = createRequireSection(requireDependencies, "require")

  val sections = sequenceOf(requireDevSection, requireSection)
    .filter { it.isNotEmpty() }
    .joinToString(",")

  // With both sections empty the file holds only an opening brace, a newline and a closing brace;
  // the layout is left to the later reformat.
  VfsUtil.saveText(file, "{\n${sections}}")

  return file
}

fun Project.reformatAndOpenFile(composerJsonFile: VirtualFile) {
  // Deferred with invokeLater so the reformat and editor opening run later on the application's
  // event thread; if no PSI file is found, the editor is not opened.
  ApplicationManager.getApplication().invokeLater {
    val composerJsonPsiFile = PsiManager.getInstance(this).findFile(composerJsonFile)
    ReformatCodeProcessor(this, composerJsonPsiFile, null, false).run()

    composerJsonPsiFile?.let {
      // Opens the editor at the file's last PSI element rather than at its start.
      EditorHelper.openInEditor(it.lastChild, true, true)
    }
  }
}
