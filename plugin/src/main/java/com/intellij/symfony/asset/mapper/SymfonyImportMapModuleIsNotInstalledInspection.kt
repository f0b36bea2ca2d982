/*
 * Runs Symfony's bin/console importmap commands for a module and reacts when the process ends.
 * runImportMapCommand launches the process and, only on exit code 0, calls
 * downloadLibraryIfNeeded, then the caller's postActivity, then restarts highlighting of the file.
 * downloadLibraryIfNeeded refreshes the vendor directory and import map from disk and commits the
 * import map document before getUrl reads the module entry, so the decision to download uses what
 * the command just wrote.
 */
package com.intellij.symfony.asset.mapper

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.ide.trustedProjects.TrustedProjects
import com.intellij.lang.javascript.inspections.DownloadLibraryQuickFix
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.findDocument
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.symfony.SymfonyBundle

private fun downloadLibraryIfNeeded(project: Project, moduleName: String) {
    val assetManager = SymfonyAssetMapperManager.getInstance(project)

    // Synchronous refresh, recursive with children reloaded, so files the command created under
    // the vendor directory are visible before the lookup below.
    VfsUtil.markDirtyAndRefresh(false, true, true, assetManager.assetsVendorDir)
    VfsUtil.markDirtyAndRefresh(false, false, false, assetManager.importMap)

    // Committing the import map document brings PSI in line with its refreshed text before getUrl
    // reads the modules.
    ReadAction.nonBlocking<Document?> {
        assetManager.importMap?.findDocument()
    }.executeSynchronously()
        ?.let { document ->
            ApplicationManager.getApplication().invokeAndWait {
                PsiDocumentManager.getInstance(project).commitDocument(document)
            }
        }

    // A null URL means the module already has a local path or download location, so nothing is
    // downloaded.
    val url = ReadAction.nonBlocking<String?> { getUrl(project, moduleName) }.executeSynchronously() ?: return

    DownloadLibraryQuickFix().download(FileEditorManager.getInstance(project).selectedTextEditor, project, null, url, ".js")
}

/**
 * Does nothing for untrusted projects; a missing bin/console shows an error notification instead
 * of running. The passed command list is changed in place.
 */
internal fun runImportMapCommand(file: PsiFile, project: Project, moduleName: String, command: MutableList<String>, postActivity: () -> Unit) {
    if (!TrustedProjects.isProjectTrusted(project)) {
        return
    }

    val script = SymfonyAssetMapperManager.getInstance(project).findFile("bin/console")
    if (script == null) {
        Notifications.Bus.notify(Notification("Symfony Asset Mapper", SymfonyBundle.message("symfony.asset.mapper.symfony.runtime.is.missing"), NotificationType.ERROR))
        return
    }

    // Putting the script path at index 0 makes it the executable, with the given items as its
    // arguments.
    script.canonicalPath?.let { command.add(0, it) }
    val cmd = GeneralCommandLine(command)
    val handler = OSProcessHandler(cmd)
    // Generic failure text, replaced below when the output shows the runtime is missing; it is
    // read only after the process ends.
    var errorMessage = SymfonyBundle.message("symfony.asset.mapper.unable.install.module", moduleName)

    handler.addProcessListener(object: ProcessListener {
        override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
            if (event.text.contains("Symfony Runtime is missing")) {
                errorMessage = SymfonyBundle.message("symfony.asset.mapper.symfony.runtime.is.missing")
            }

            super.onTextAvailable(event, outputType)
        }

        override fun processTerminated(event: ProcessEvent) {
            // A failed run skips the refresh, download, postActivity and highlighting restart.
            if (event.exitCode != 0) {
                Notifications.Bus.notify(Notification("Symfony Asset Mapper", errorMessage, NotificationType.ERROR))

                return
            }

            downloadLibraryIfNeeded(project, moduleName)
            postActivity()

            DaemonCodeAnalyzer.getInstance(project).restart(file, this)
        }
    })

    handler.startNotify()

    // In tests, waiting lets the outcome be checked right after this call returns.
    if (ApplicationManager.getApplication().isUnitTestMode) {
        handler.waitFor();
    }
}

// Returns the module's download URL only while it has neither a local path nor a download location.
fun getUrl(project: Project, moduleName: String): String? {
    // An unknown module name gives null.
    val moduleInfo = SymfonyAssetMapperManager.getInstance(project).getModules()[moduleName] as Map<*, *>?
        ?: return null

    // For example, an entry with "url" set and "downloaded_to" also set returns null; with only
    // "url" set it returns that URL.
    if (moduleInfo["path"] != null || moduleInfo["downloaded_to"] != null) {
        return null
    }

    return moduleInfo["url"] as String?
}
