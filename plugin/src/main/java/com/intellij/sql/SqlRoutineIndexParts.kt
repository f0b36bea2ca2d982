package com.intellij.sql

import com.intellij.database.dataSource.srcStorage.DbSrcUtils
import com.intellij.database.vfs.ObjectPath
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.util.Condition
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.sql.psi.SqlPsiFacade
import com.intellij.sql.psi.impl.SqlProcedureDefinitionImpl
import com.intellij.util.ThreeState
import com.intellij.util.indexing.DataIndexer
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FileContent
import com.intellij.util.io.DataExternalizer
import com.intellij.util.io.IOUtil
import java.io.DataInput
import java.io.DataOutput
import java.util.function.Consumer

/**
 * Indexes the routines defined in a database source file: each definition is keyed by its data
 * source and object path. Files outside the database source file system have no such key.
 */
internal class RoutineIndexer(private val index: SqlRoutineIndex)
  : DataIndexer<SqlRoutineIndex.IdentifiablePath, List<SqlRoutineIndex.Value>, FileContent> {
  override fun map(inputData: FileContent): Map<SqlRoutineIndex.IdentifiablePath, List<SqlRoutineIndex.Value>> {
    val file = inputData.file
    val dataSource = (if (DbSrcUtils.isDbSrcFile(file)) DbSrcUtils.getDataSource(file) else null) ?: return emptyMap()
    val path = DbSrcUtils.getFullPath(file.path) ?: return emptyMap()
    val psi = inputData.psiFile ?: return emptyMap()
    val result = LinkedHashMap<SqlRoutineIndex.IdentifiablePath, MutableList<SqlRoutineIndex.Value>>()
    for (definition in SyntaxTraverser.psiTraverser(psi).filter { it is SqlProcedureDefinitionImpl }) {
      definition as SqlProcedureDefinitionImpl
      val key = SqlRoutineIndex.IdentifiablePath(dataSource, index.pathFor(definition, path))
      result.getOrPut(key) { mutableListOf() }.add(index.valueFromDefinition(definition))
    }
    return result
  }
}

/**
 * Keeps a routine's own elements: those whose nearest enclosing routine is this definition, so the
 * bodies of routines nested in it count for those routines only.
 */
internal class FunctionTraverserCondition(private val definition: SqlProcedureDefinitionImpl) : Condition<PsiElement> {
  override fun value(element: PsiElement): Boolean =
    PsiTreeUtil.getParentOfType(element, SqlProcedureDefinitionImpl::class.java, false) === definition
}

/**
 * Matches what makes a routine impure: a statement that the SQL analyzer does not know to be free
 * of side effects.
 */
internal object PureCondition : Condition<PsiElement> {
  override fun value(element: PsiElement): Boolean {
    val analyzer = SqlPsiFacade.getInstance(element.project)?.executionFlowAnalyzer ?: return false
    if (!analyzer.isAcceptable(element)) return false
    val flow = analyzer.analyze(element) ?: return false
    return flow.isPure() != ThreeState.YES
  }
}

/**
 * Collects the names and kind codes of a path, outermost first.
 */
internal class WriteConsumer(private val names: MutableList<String>, private val kinds: MutableList<String>) : Consumer<ObjectPath> {
  override fun accept(path: ObjectPath) {
    names.add(path.name)
    kinds.add(path.kind.code())
  }
}

/**
 * Indexes files of the given type only.
 */
internal class RoutineInputFilter(private val fileType: FileType) : FileBasedIndex.InputFilter {
  override fun acceptInput(file: VirtualFile): Boolean = file.fileType == fileType
}

/**
 * Reads a batch item that is a plain string.
 */
internal object ReadBatchReader : (DataInput, String) -> String {
  override fun invoke(input: DataInput, value: String): String = value
}

/**
 * A plain string as a batch item.
 */
internal class WriteBatchItem(private val value: String) : SqlRoutineIndex.Persistent {
  override fun write(output: DataOutput) = IOUtil.writeUTF(output, value)
}

/**
 * Stores a file's routine values as one batch; each value is its purity flag followed by its call
 * batch, as Value.write writes it.
 */
internal class RoutineValueExternalizer(private val index: SqlRoutineIndex) : DataExternalizer<List<SqlRoutineIndex.Value>> {
  override fun save(out: DataOutput, value: List<SqlRoutineIndex.Value>) =
    SqlRoutineIndex.writePersistentBatch(out, value)

  override fun read(input: DataInput): List<SqlRoutineIndex.Value> =
    index.readBatch(input) { i, pure -> SqlRoutineIndex.Value(pure.toBoolean(), index.readBatch(i, SqlRoutineIndexCallReader).toTypedArray()) }
}
