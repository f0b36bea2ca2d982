/*
 * Builds a content-dependent file index over SQL files that maps a data source name plus object
 * path to a list of routine values, each holding a pure flag and the function names called.
 * Indexing is handed to RoutineIndexer and value reading to RoutineValueExternalizer, each given
 * this instance. Keys and values are stored as UTF strings grouped into batches that end with a
 * terminator string, with a marker standing for null. The read methods must consume strings in
 * exactly the order the write methods emit them.
 */
package com.intellij.sql

import com.intellij.database.dataSource.srcStorage.DbSrcUtils
import com.intellij.database.model.ObjectKind
import com.intellij.database.util.DbSqlUtil
import com.intellij.database.util.ObjectPaths
import com.intellij.database.vfs.ObjectPath
import com.intellij.sql.dialects.SqlLanguageDialectEx
import com.intellij.sql.psi.SqlCompositeElementTypes
import com.intellij.sql.psi.SqlFunctionCallExpression
import com.intellij.sql.psi.SqlReferenceElementType
import com.intellij.sql.psi.impl.SqlImplUtil
import com.intellij.sql.psi.impl.SqlProcedureDefinitionImpl
import com.intellij.util.indexing.DataIndexer
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FileBasedIndexExtension
import com.intellij.util.indexing.FileContent
import com.intellij.util.indexing.ID
import com.intellij.util.io.DataExternalizer
import com.intellij.util.io.IOUtil
import com.intellij.util.io.KeyDescriptor
import com.intellij.util.messages.Topic
import java.io.DataInput
import java.io.DataOutput

class SqlRoutineIndex : FileBasedIndexExtension<SqlRoutineIndex.IdentifiablePath, List<SqlRoutineIndex.Value>>() {
  override fun getName(): ID<IdentifiablePath, List<Value>> = indexId

  override fun dependsOnFileContent(): Boolean = true

  override fun getIndexer(): DataIndexer<IdentifiablePath, List<Value>, FileContent> = RoutineIndexer(this)

  /**
   * Keeps a path whose kind is already ROUTINE; otherwise keeps only its parent and appends the
   * definition's own name, kind, quoting and identity.
   */
  internal fun pathFor(definition: SqlProcedureDefinitionImpl, path: ObjectPath): ObjectPath {
    if (path.kind == ObjectKind.ROUTINE) return path
    val parent = path.parent
    // Any dialect that isn't a SqlLanguageDialectEx makes this cast throw.
    val defPath = ObjectPaths.of(definition, DbSqlUtil.getSqlDialect(definition) as SqlLanguageDialectEx)
    return ObjectPath.create(defPath.name, defPath.kind, defPath.isQuoted, defPath.identity, parent)
  }

  internal fun valueFromDefinition(definition: SqlProcedureDefinitionImpl): Value {
    val functionTraverser = SqlImplUtil.sqlTraverser(definition)
      .filter(FunctionTraverserCondition(definition))
    // pure is true only when no element of the filtered traversal also matches PureCondition.
    val pure = functionTraverser.filter(PureCondition).traverse().isEmpty
    // Calls come from the same filtered traversal, so both results cover the same elements.
    val functionCalls = functionTraverser.filterIsInstance<SqlFunctionCallExpression>().toList()
    return Value(
      pure,
      references(functionCalls)
    )
  }

  interface Persistent {
    fun write(output: DataOutput)
  }

  data class Value(val pure: Boolean, val calls: Array<Call>) : Persistent {
    override fun write(output: DataOutput) {
      // The flag is stored as the string true or false ahead of the calls batch.
      IOUtil.writeUTF(output, pure.toString())
      writePersistentBatch(output, calls.asIterable())
    }

    /**
     * Generated data-class equality compares arrays by reference, so these overrides use the array
     * contents.
     */
    override fun equals(other: Any?): Boolean = other is Value && other.pure == pure && calls.contentEquals(other.calls)

    override fun hashCode(): Int {
      var result = pure.hashCode()
      // This yields 32 * pure.hashCode() + contentHash; for example pure false (1237) with no
      // calls (content hash 1) gives 39585.
      result += 31 * result + calls.contentHashCode()
      return result
    }
  }

  data class Call(val text: String, val type: SqlReferenceElementType) : Persistent {
    override fun write(output: DataOutput) {
      IOUtil.writeUTF(output, text)
      // SqlRoutineIndexCallReader resolves this string through SqlTokenRegistry and falls back to
      // the default type when it can't.
      IOUtil.writeUTF(output, type.toString())
    }
  }

  data class IdentifiablePath(val dataSource: String, val path: ObjectPath) : Persistent {
    override fun write(output: DataOutput) {
      IOUtil.writeUTF(output, dataSource)
      write(path, output)
    }

    private fun write(path: ObjectPath, output: DataOutput) {
      val names = mutableListOf<String>()
      val kinds = mutableListOf<String>()

      // readSrcPath pairs names[i] with kinds[i] and treats the first entry as the outermost
      // parent, so both lists must line up in that order.
      path.forEach(WriteConsumer(names, kinds))

      writeBatch(output, names)
      writeBatch(output, kinds)
      // Only the whole path's identity is kept; on read it goes to the last element and ancestors
      // get none.
      writeUtfNullable(output, path.identity)
    }
  }

  private fun references(calls: List<SqlFunctionCallExpression>) =
    mutableListOf<Call>().let {
      for (call in calls) {
        val nameElement = call.nameElement
        val text = nameElement?.text
        // Calls lacking a name element or its text are skipped.
        if (nameElement != null && text != null) {
          val referenceElementType = nameElement.referenceElementType ?: defaultElementType
          it.add(Call(text, referenceElementType))
        }
      }
      it.toTypedArray()
    }

  override fun getInputFilter(): FileBasedIndex.InputFilter = RoutineInputFilter(SqlFileType.INSTANCE)

  override fun getKeyDescriptor(): KeyDescriptor<IdentifiablePath> {
    return object : KeyDescriptor<IdentifiablePath> {
      override fun getHashCode(value: IdentifiablePath?): Int = value?.hashCode() ?: 0

      /**
       * A null key writes nothing.
       */
      override fun save(out: DataOutput, value: IdentifiablePath?) = value?.write(out) ?: Unit

      override fun read(input: DataInput): IdentifiablePath = readPath(input)

      override fun isEqual(val1: IdentifiablePath?, val2: IdentifiablePath?): Boolean = val1 == val2
    }
  }

  private fun readPath(input: DataInput): IdentifiablePath {
    val dataSource = IOUtil.readUTF(input)
    return IdentifiablePath(dataSource, readSrcPath(input))
  }

  private fun readSrcPath(input: DataInput): ObjectPath {
    val names = readBatch(input)
    val kinds = readBatch(input)
    val disambiguator = readUtfNullable(input)

    var parent: ObjectPath? = null
    for ((i, n) in names.withIndex()) {
      val kind = (DbSrcUtils.findKind(kinds[i]) ?: ObjectKind.NONE)
      // Every rebuilt element is marked quoted regardless of how it was written.
      parent = ObjectPath.create(n, kind, true, if (i == names.size - 1) disambiguator else null, parent)
    }
    // An empty names batch builds no element, so the !! throws.
    return parent!!
  }

  private fun readBatch(input: DataInput): List<String> = readBatch(input, ReadBatchReader)

  internal fun <T> readBatch(input: DataInput, reader: (DataInput, String) -> T): List<T> {
    var value = IOUtil.readUTF(input)
    return mutableListOf<T>().apply {
      // Stops at the terminator or a null read; reader gets the string already read and may
      // consume more strings for the same item.
      while (value != null && value != batchTerminator) {
        add(reader(input, value))
        value = IOUtil.readUTF(input)
      }
    }
  }

  override fun getValueExternalizer(): DataExternalizer<List<Value>> = RoutineValueExternalizer(this)

  /**
   * The platform rebuilds the index when this number changes, so raise it whenever the stored
   * format changes.
   */
  override fun getVersion(): Int = 1

  companion object {
    val indexId = ID.create<IdentifiablePath, List<Value>>("sql.routine.index")
    val topic = Topic("sql.routine.index.listener", SqlRoutineIndexListener::class.java)
    // Written after the last item of every batch
    private const val batchTerminator = "$"
    // Stored in place of a null string
    private const val nullValue = "<null>"
    internal val defaultElementType: SqlReferenceElementType = SqlCompositeElementTypes.SQL_FUNCTION_REFERENCE

    private fun writeBatch(output: DataOutput, values: Iterable<String>) =
      writePersistentBatch(output, values.map { WriteBatchItem(it) })

    internal fun writePersistentBatch(output: DataOutput, values: Iterable<Persistent>) {
      for (value in values) {
        value.write(output)
      }
      // The terminator follows the last item, so an empty batch is the terminator alone.
      IOUtil.writeUTF(output, batchTerminator)
    }

    private fun readUtfNullable(input: DataInput): String? {
      val value = IOUtil.readUTF(input)
      return if (value == nullValue) null else value
    }

    private fun writeUtfNullable(output: DataOutput, value: String?) = IOUtil.writeUTF(output, value ?: nullValue)
  }

  interface SqlRoutineIndexListener {
    fun built()
  }
}
