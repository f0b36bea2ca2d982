/*
 * Builds a shared index of PHP predefined stubs or of given roots from the command line.
 * executeCommand makes an empty project in a fresh directory under the temp dir, then picks the
 * roots to index. It wraps them in a PhpPredefinedIndexChunk and passes the chunk to
 * IndexesExporter. In stubs mode no roots are passed, because the chunk gets its roots from the
 * project's runtime library when it iterates.
 */
package com.jetbrains.php.index

import com.intellij.indexing.shared.generator.DumpSharedIndexCommand
import com.intellij.indexing.shared.generator.IndexesExporter
import com.intellij.indexing.shared.generator.createEmptyProject
import com.intellij.indexing.shared.metadata.SharedIndexMetadataInfo
import com.intellij.indexing.shared.util.recreateDir
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.platform.util.ArgsParser
import com.intellij.warmup.util.ConsoleLog

internal class PhpDumpPrebuiltIndexCommand: DumpSharedIndexCommand<PhpDumpRootsIndexArgs> {
  override val commandName: String = "php-predefined"

  override val commandDescription: String = "Generates shared index for PhpStorm predefined stub files"

  override fun parseArgs(parser: ArgsParser): PhpDumpRootsIndexArgs = PhpDumpRootsIndexArgs(parser)

  override suspend fun executeCommand(args: PhpDumpRootsIndexArgs, indicator: ProgressIndicator) {
    // The project directory lives under args.tempDir, and recreateDir is called on it before each
    // run, so the empty project starts in a fresh location.
    val projectDir = recreateDir(args.tempDir.resolve("project"))
    val project = createEmptyProject(projectDir, commandName, true)

    val files = if (args.stubsMode) {
      // The chunk ignores roots when stubsMode is true, so resolving paths here would be wasted
      // work.
      listOf()
    } else {
      args.roots.toFiles()
    }

    // When no name is given, the chunk is named "php-predefined-stubs". The chunk sanitizes the
    // name, so the exported name may differ from args.name.
    val chunk = PhpPredefinedIndexChunk(packageName = args.name ?: "php-predefined-stubs", roots = files, stubsMode = args.stubsMode)

    ConsoleLog.info("Indexing $chunk...")

    val request = args.createIndexesExporterRequest(chunk, SharedIndexMetadataInfo())
    IndexesExporter.exportIndexesChunk(project, request, indicator)
  }
}
