// Stand-in for the shared-indexes generator (com.intellij.indexing.shared.generator): a command that dumps the indexes of a
// chunk (DumpSharedIndexCommand), an empty project to index in (createEmptyProject, here a host project over the folder)
// and the exporter (IndexesExporter; the stand-in host writes no index files).
package com.intellij.indexing.shared.generator

import com.intellij.ide.plugins.HostProject
import com.intellij.indexing.shared.metadata.SharedIndexMetadataInfo
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.platform.util.ArgsParser
import java.nio.file.Path

interface DumpSharedIndexCommand<T : Any> {
  val commandName: String
  val commandDescription: String
  fun parseArgs(parser: ArgsParser): T
  suspend fun executeCommand(args: T, indicator: ProgressIndicator)
}

/** What to export: the chunk, where to, and the metadata written beside it. */
class IndexesExportRequest(val chunk: IndexChunk, val outputDir: Path, val metadata: SharedIndexMetadataInfo)

fun createEmptyProject(projectDir: Path, name: String, useIdea: Boolean): Project = HostProject(projectDir)

object IndexesExporter {
  fun exportIndexesChunk(project: Project, request: IndexesExportRequest, indicator: ProgressIndicator) {
  }
}
