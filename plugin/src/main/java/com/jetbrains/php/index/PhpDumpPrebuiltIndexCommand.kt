/*
 * Registers the php-predefined dump command, which builds a shared index for PHP predefined stub
 * files. parseArgs wraps the parser in PhpDumpRootsIndexArgs. executeCommand then makes an empty
 * project under the temp directory, builds one PhpPredefinedIndexChunk and exports it through
 * IndexesExporter with a default SharedIndexMetadataInfo.
 */
package com.jetbrains.php.index

import com.intellij.indexing.shared.generator.DumpSharedIndexCommand
import com.intellij.indexing.shared.generator.IndexChunk
import com.intellij.indexing.shared.generator.IndexesExporter
import com.intellij.indexing.shared.generator.createEmptyProject
import com.intellij.indexing.shared.metadata.SharedIndexMetadataInfo
import com.intellij.indexing.shared.util.recreateDir
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.platform.util.ArgsParser
import com.intellij.warmup.util.ConsoleLog

internal class PhpDumpPrebuiltIndexCommand : DumpSharedIndexCommand<PhpDumpRootsIndexArgs> {
  override val commandName: String
    get() = "php-predefined"

  override val commandDescription: String
    get() = "Generates shared index for PhpStorm predefined stub files"

  override fun parseArgs(parser: ArgsParser): PhpDumpRootsIndexArgs {
    return PhpDumpRootsIndexArgs(parser)
  }

  override suspend fun executeCommand(args: PhpDumpRootsIndexArgs, indicator: ProgressIndicator) {
    val projectDir = args.tempDir.resolve("project").recreateDir()
    val project = createEmptyProject(projectDir, "php-predefined", useIdea = true)

    // In stubs mode any roots given on the command line are ignored and the chunk gets an empty
    // list; the flag itself is passed on to the chunk below.
    val roots = if (args.stubsMode) emptyList() else args.roots.toFiles()
    // Without a name argument the chunk is named php-predefined-stubs.
    val projectName = args.name ?: "php-predefined-stubs"

    val chunk = PhpPredefinedIndexChunk(projectName, roots, args.stubsMode)
    ConsoleLog.info("Indexing $chunk...")
    IndexesExporter.exportIndexesChunk(
      project,
      args.createIndexesExporterRequest(chunk, SharedIndexMetadataInfo()),
      indicator
    )
  }
}
