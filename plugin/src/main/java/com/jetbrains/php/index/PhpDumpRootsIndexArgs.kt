package com.jetbrains.php.index

import com.intellij.indexing.shared.generator.IndexChunk
import com.intellij.indexing.shared.generator.IndexesExportRequest
import com.intellij.indexing.shared.metadata.SharedIndexMetadataInfo
import com.intellij.platform.util.ArgsParser
import java.nio.file.Path

/**
 * The arguments of the php-predefined index dump: "--temp-dir" (where the project is made and the index written),
 * "--stubs" (index the PHP runtime stubs), "--root" paths (otherwise indexed) and "--name" of the chunk.
 */
internal class PhpDumpRootsIndexArgs(parser: ArgsParser) {
  val tempDir: Path = Path.of(parser.option("temp-dir") ?: System.getProperty("java.io.tmpdir"))
  val stubsMode: Boolean = parser.flag("stubs")
  val roots: List<String> = parser.options("root")
  val name: String? = parser.option("name")

  fun createIndexesExporterRequest(chunk: IndexChunk, metadata: SharedIndexMetadataInfo): IndexesExportRequest =
    IndexesExportRequest(chunk, tempDir.resolve("output"), metadata)
}
