// Stand-in for the shared-indexes generator's IndexChunk: a named set of roots whose indexes are dumped together.
package com.intellij.indexing.shared.generator

import com.intellij.util.indexing.roots.IndexableFilesIterator

interface IndexChunk {
  val name: String
  val kind: String
  fun getRootIterators(): List<IndexableFilesIterator>
}
