/*
 * Builds Oracle CREATE scripts for database model elements. createProducer maps each element type
 * to an inner producer. Some producers override register to pull related elements (cluster
 * indices, module bodies, the table behind a materialized view log) into the operation tree
 * through prepareElement. Each produce method builds its statement text and emits it inside a
 * coding block. Overridden table, column and sequence hooks add Oracle clauses to the base output:
 * identity options, cluster, index organization, global temporary, and object tables.
 */
package com.intellij.database.scripting.oracle

import com.intellij.database.model.ClusterType
import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicLikeColumn
import com.intellij.database.model.basic.BasicSequence
import com.intellij.database.model.basic.BasicSynonym
import com.intellij.database.model.basic.BasicTable
import com.intellij.database.model.basic.BasicTrigger
import com.intellij.database.model.oracle.OraBody
import com.intellij.database.model.oracle.OraCluster
import com.intellij.database.model.oracle.OraClusterIndex
import com.intellij.database.model.oracle.OraCollectionType
import com.intellij.database.model.oracle.OraMatLog
import com.intellij.database.model.oracle.OraMatView
import com.intellij.database.model.oracle.OraModule
import com.intellij.database.model.oracle.OraSingleRoutine
import com.intellij.database.model.oracle.OraSourceAware
import com.intellij.database.model.oracle.OraSequence
import com.intellij.database.model.oracle.OraTable
import com.intellij.database.model.oracle.OraTableColumn
import com.intellij.database.model.oracle.OraTrigger
import com.intellij.database.model.oracle.OraView
import com.intellij.database.model.properties.TableOrganization
import com.intellij.database.scripting.BaseCreatingGenerator
import com.intellij.database.scripting.CompositeText
import com.intellij.database.scripting.HeaderFooter
import com.intellij.database.scripting.Operation
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask
import com.intellij.database.scripting.phrase

/**
 * Generates CREATE scripts for objects
 */
class OraCreatingGenerator(context: ScriptingContext, task: ScriptingTask) : BaseCreatingGenerator(context, task) {

  /**
   * Creating a cluster also schedules creation of the cluster's indices.
   */
  inner class OraCreateCluster(element: OraCluster) : CreateProducer<OraCluster>(element) {

    override fun register(root: Operation): Operation {
      val operation = super.register(root)
      // When get() yields null, no indices are added. Any indices found are prepared against root,
      // not against the cluster's own operation.
      element.indices.get()?.apply {
        prepareElement(this, root)
      }
      return operation
    }

    override fun produce() {
      val name = currentScopeName(element)
      coding {
        clusterProduce(name)
      }
    }
  }

  inner class OraCreateClusterIndex(element: OraClusterIndex) : CreateProducer<OraClusterIndex>(element) {

    override fun produce() {
      // An index whose cluster is not resolved produces no script.
      val cluster = element.cluster ?: return
      val clusterName = currentScopeName(cluster)
      val indexName = currentScopeName(element)
      // Only clusters of type INDEX get a cluster index statement; any other cluster type emits
      // nothing.
      when (cluster.clusterType) {
        ClusterType.INDEX -> coding {
          clusterIndexProduce(indexName, clusterName)
        }
        else -> {}
      }
    }
  }

  inner class OraCreateCollectionType(element: OraCollectionType) : CreateProducer<OraCollectionType>(element) {
    override fun produce() {
      val col = element
      val name = currentScopeName(col)
      val n = col.upperBound
      val d = script(col.elementType)
      // Example: an array type with upperBound 10 and element type number yields "… type name is
      // varray(10) of number". An array with upperBound 0 or below, or a non-array type, takes the
      // "as table of" form instead. The !! asserts that phrase returned non-null.
      val s = if (col.isArray && n > 0) {
        phrase(createOrReplace(col.kind), "type", name, "is varray($n) of $d")!!
      } else {
        phrase(createOrReplace(col.kind), "type", name, "as table of", d)!!
      }
      coding {
        collectionTypeProduce(s)
      }
    }
  }

  private inner class OraCreateModule(element: OraModule) : CreateProducer<OraModule>(element) {
    override fun register(root: Operation): Operation {
      val operation = super.register(root)
      // Module bodies are prepared against root, the same way cluster indices are.
      element.bodies.get()?.apply {
        prepareElement(this, root)
      }
      return operation
    }

    override fun produce() {
      generateSimpleSourceAwareObject(element)
    }
  }

  private inner class OraCreateBody(element: OraBody) : CreateProducer<OraBody>(element) {
    override fun produce() {
      generateSimpleSourceAwareObject(element)
    }
  }

  private inner class OraCreateSingleRoutine(element: OraSingleRoutine) : CreateProducer<OraSingleRoutine>(element) {
    override fun produce() {
      generateSimpleSourceAwareObject(element)
    }
  }

  inner class OraCreateMatLog(element: OraMatLog) : CreateProducer<OraMatLog>(element) {

    override fun register(root: Operation): Operation {
      val operation = super.register(root)
      // Looks up a table in the master table's schema that has the same name as this log. If one
      // exists, it is prepared under the log's own operation rather than under root.
      element.table?.schema?.tables?.get(element.getName())?.apply {
        prepareElement(this, operation, true)
      }
      return operation
    }

    override fun produce() {
      // Without a master table, or a real name for it, no log statement is produced.
      val masterTable = element.table ?: return
      val masterName = masterTable.realName ?: return
      val withOptions = element.withOptions()
      coding {
        matLogProduce(masterName, withOptions)
      }
    }
  }

  inner class OraCreateMatView(element: OraMatView) : CreateProducer<OraMatView>(element) {
    override fun produce() {
      val name = currentScopeName(element)
      // A materialized view without original source text produces nothing.
      val qt = element.sourceText?.first(CompositeText.Kind.ORIGINAL_TEXT) ?: return
      coding {
        matViewProduce(name, qt)
      }
    }
  }

  inner class OraCreateView(element: OraView) : CreateProducer<OraView>(element) {
    override fun produce() {
      val name = currentScopeName(element)
      // A view without original source text produces nothing.
      val qt = element.sourceText?.first(CompositeText.Kind.ORIGINAL_TEXT) ?: return
      coding {
        viewProduce(name, qt)
      }
    }
  }

  inner class OraCreateSynonym(element: BasicSynonym) : CreateSynonym(element) {
    override fun produce() {
      // Public synonyms use their own statement form; every other synonym keeps the base
      // CreateSynonym output.
      if (isPublicSynonym(element)) {
        generatePublicSynonym(element)
      }
      else {
        super.produce()
      }
    }

    private fun generatePublicSynonym(synonym: BasicSynonym) {
      val targetSpec = makeSynonymTargetSpec(synonym)
      val name = currentScopeName(synonym)
      coding {
        publicSynonymProduce(name, targetSpec)
      }
    }
  }

  inner class OraCreateTrigger(element: BasicTrigger) : CreateTrigger(element) {
    override fun produce() {
      // This cast throws for a trigger that is not an OraTrigger, and after it, element is
      // smart-cast for the lines that follow.
      element as OraTrigger
      val triggerName = currentScopeName(element)
      val text = element.originalSourceText ?: return
      // tableName stays null when the trigger's likeTable is not an OraTable.
      val tableName = (element.likeTable as? OraTable)?.let { currentScopeName(it) }
      coding {
        triggerProduce(triggerName, tableName, text)
      }
    }
  }

  override fun createProducer(element: BasicElement): CreateProducer<*> {
    // The when takes the first matching branch, so the Oracle-specific types are tested before the
    // generic BasicSynonym and BasicTrigger. Elements that match nothing get the base producer.
    return when (element) {
      is OraCluster -> OraCreateCluster(element)
      is OraClusterIndex -> OraCreateClusterIndex(element)
      is OraCollectionType -> OraCreateCollectionType(element)
      is OraModule -> OraCreateModule(element)
      is OraBody -> OraCreateBody(element)
      is OraSingleRoutine -> OraCreateSingleRoutine(element)
      is OraMatLog -> OraCreateMatLog(element)
      is OraMatView -> OraCreateMatView(element)
      is OraView -> OraCreateView(element)
      is BasicSynonym -> OraCreateSynonym(element)
      is BasicTrigger -> OraCreateTrigger(element)
      else -> super.createProducer(element)
    }
  }

  /**
   * Oracle options are appended after whatever the base class gathered, and non-Oracle sequences
   * get only the base options.
   */
  override fun gatherSequenceIdentityParameters(sequence: BasicSequence, parameters: MutableList<String>) {
    super.gatherSequenceIdentityParameters(sequence, parameters)
    if (sequence !is OraSequence) {
      return
    }
    if (sequence.isOrdered) {
      parameters.add("order")
    }
    if (sequence.isCycled) {
      parameters.add("cycle")
    }
    // A cacheSize of 20 adds "cache 20", a negative size adds "nocache", and zero adds neither.
    if (sequence.cacheSize > 0) {
      parameters.add("cache " + sequence.cacheSize)
    }
    if (sequence.cacheSize < 0) {
      parameters.add("nocache")
    }
  }

  override fun generateTable(producer: ElementProducer<BasicTable>) {
    val table = producer.element
    // A table with a row type object name is an object table and gets "create table … of type"
    // instead of a column list.
    if (table !is OraTable || table.rowTypeObjectName == null) {
      super.generateTable(producer)
    }
    else {
      generateObjectTable(table)
    }
  }

  private fun generateObjectTable(table: OraTable) {
    var objectSchemaName: String? = table.rowTypeSchemaName
    // The schema qualifier is dropped when the type lives in the table's own schema. Example: a
    // type OBJ in schema HR for a table in HR scripts as OBJ; for a table in another schema it
    // scripts as HR.OBJ.
    if (objectSchemaName == table.getSchemaName()) {
      objectSchemaName = null
    }
    val objectName = table.rowTypeObjectName!!
    val n = if (objectSchemaName == null) naming.nameToScript(objectName) else naming.nameToScript(objectSchemaName) + '.' + naming.nameToScript(objectName)
    val s2 = phrase("create table", ifNotExists(ObjectKind.TABLE), currentScopeName(table), "of", n)
    coding {
      builder.append(s2)
    }
  }

  override fun makeColumnSpecification(column: BasicLikeColumn): String? {
    var s: String? = super.makeColumnSpecification(column)
    if (column is OraTableColumn && column.isAutoInc) {
      // The default-on-null variant is chosen when the column has default on null, and the plain
      // identity clause otherwise.
      var x: String? = if (column.isDefaultOnNull()) " generated by default on null as identity"
      else " generated as identity"
      val parameters = ArrayList<String>()
      column.sequenceIdentity?.apply {
        gatherSequenceIdentityParameters(this, parameters)
      }
      // Example: if only order and cache 20 were gathered, the clause becomes " generated as
      // identity (order cache 20)". With no parameters, the parentheses are omitted.
      if (!parameters.isEmpty()) {
        x += " (" + parameters.joinToString(" ") + ")"
      }
      s += x
    }
    return s
  }

  override fun makeTableHeaderFooter(table: BasicTable): HeaderFooter {
    // The cast throws for any table that is not an OraTable.
    val tab = table as OraTable
    val name = currentScopeName(table)
    var h = phrase("create table", ifNotExists(tab.kind), name)!!
    var f: String? = null
    // The footers are exclusive and checked in order: cluster, then index organization, then
    // temporary. A clustered temporary table therefore gets only the cluster footer and keeps the
    // plain create table header.
    if (tab.clusterName != null) {
      val cn = naming.nameToScript(tab.clusterName!!)
      // joinToString uses the default ", " separator, so columns A and B give "cluster C (A, B)".
      val cols = tab.clusterColNames.joinToString {
        naming.nameToScript(it)
      }
      f = "\tcluster $cn ($cols)"
    }
    else if (tab.organization == TableOrganization.INDEX) {
      f = "\torganization index"
    }
    else if (tab.isTemporary) {
      h = phrase("create global temporary table", ifNotExists(tab.kind), name)!!
      // Rows are deleted on commit unless the table is marked to preserve them.
      f = if (!tab.isTemporaryPreserve) "\ton commit delete rows" else "\ton commit preserve rows"
    }
    return HeaderFooter(h, f)
  }

  private fun generateSimpleSourceAwareObject(obj: OraSourceAware) {
    // Objects without original source text produce nothing. Otherwise the stored source follows
    // the createOrReplace prefix for the object's kind and a space.
    val qt = obj.sourceText?.first(CompositeText.Kind.ORIGINAL_TEXT) ?: return
    coding {
      builder.append(createOrReplace(obj.kind) + " ")
      builder.append(qt)
    }
  }
}
