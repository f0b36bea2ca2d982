/*
 * Rebuilds a stored Call inside readBatch: the string already read becomes the call text, and the
 * next string is resolved to a reference type, falling back to the default function reference.
 */
package com.intellij.sql

import com.intellij.sql.psi.SqlReferenceElementType
import com.intellij.sql.util.SqlTokenRegistry
import com.intellij.util.io.IOUtil
import java.io.DataInput

internal object SqlRoutineIndexCallReader : (DataInput, String) -> SqlRoutineIndex.Call {
  override fun invoke(iInner: DataInput, valueInner: String): SqlRoutineIndex.Call {
    val type = (IOUtil.readUTF(iInner)?.let { SqlTokenRegistry.getCompositeType(it) } as? SqlReferenceElementType)
      ?: SqlRoutineIndex.defaultElementType
    return SqlRoutineIndex.Call(valueInner, type)
  }
}
