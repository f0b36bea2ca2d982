// Stand-in for the duplicates detector's TextClone: one occurrence of duplicated code, as a range of a file.
package com.jetbrains.clones.structures

import com.intellij.openapi.vfs.VirtualFile

class TextClone(val file: VirtualFile, val startOffset: Int, val endOffset: Int)
