/*
 * Chooses the scripting service for a kind of database server. The Microsoft service is one shared
 * object. Each other listed kind gets a new DialectScriptingService, built from constructor
 * references for its creating and drop generators and from a lambda for its alter generator. That
 * lambda builds fresh creating and drop generators for the same context and task. Any kind not
 * listed gets a GenericScriptingService, which mixes nothing from other dialects.
 */
package com.intellij.database.scripting

import com.intellij.database.scripting.generic.GenericAlterGenerator
import com.intellij.database.scripting.generic.GenericCreatingGenerator
import com.intellij.database.scripting.generic.GenericDropGenerator
import com.intellij.database.scripting.h2.H2AlterGenerator
import com.intellij.database.scripting.h2.H2CreatingGenerator
import com.intellij.database.scripting.h2.H2DropGenerator
import com.intellij.database.scripting.hsql.HsqlAlterGenerator
import com.intellij.database.scripting.hsql.HsqlCreatingGenerator
import com.intellij.database.scripting.hsql.HsqlDropGenerator
import com.intellij.database.scripting.mssql.MsScriptingService
import com.intellij.database.scripting.mysql.MysqlAlterGenerator
import com.intellij.database.scripting.mysql.MysqlCreatingGenerator
import com.intellij.database.scripting.mysql.MysqlDropGenerator
import com.intellij.database.scripting.oracle.OraAlterGenerator
import com.intellij.database.scripting.oracle.OraCreatingGenerator
import com.intellij.database.scripting.oracle.OraDropGenerator
import com.intellij.database.scripting.postgres.PostgresAlterGenerator
import com.intellij.database.scripting.postgres.PostgresCreatingGenerator
import com.intellij.database.scripting.postgres.PostgresDropGenerator
import com.intellij.database.scripting.redshift.RedshiftCreatingGenerator
import com.intellij.database.scripting.sqlite.SqliteAlterGenerator
import com.intellij.database.scripting.sqlite.SqliteCreatingGenerator
import com.intellij.database.scripting.sqlite.SqliteDropGenerator
import com.intellij.database.scripting.sybase.SybaseAlterGenerator
import com.intellij.database.scripting.sybase.SybaseCreatingGenerator
import com.intellij.database.scripting.sybase.SybaseDropGenerator
import org.jetbrains.dekaf.H2db
import org.jetbrains.dekaf.Mysql
import org.jetbrains.dekaf.Oracle
import org.jetbrains.dekaf.Postgres
import org.jetbrains.dekaf.Rdbms
import org.jetbrains.dekaf.Redshift
import org.jetbrains.dekaf.Sqlite
import org.jetbrains.dekaf.Sybase

/**
 * Hands out the scripting service of a kind of server: each kind that has generators of its own gets them; the
 * generic generators serve every other kind.
 */
class ScriptingFactory {
  /**
   * Branches are tested in order by equality, and the first match wins. Every call except the
   * Microsoft one builds a new service object.
   */
  fun getScriptingService(rdbms: Rdbms): ScriptingService = when (rdbms) {
    MsScriptingService.rdbms -> MsScriptingService
    // The alter generator gets its own creating and drop generators. These are separate objects
    // from the ones createCreatingGenerator and createDropGenerator hand out for the same context
    // and task.
    Postgres.RDBMS -> DialectScriptingService(rdbms, ::PostgresCreatingGenerator, ::PostgresDropGenerator) { c, t ->
      PostgresAlterGenerator(c, t, PostgresCreatingGenerator(c, t), PostgresDropGenerator(c, t))
    }
    // Redshift mixes dialects: it uses its own creating generator and the Postgres drop generator.
    // Its alter generator is the generic one, with generic creating and drop generators, so
    // Redshift alter scripts never go through RedshiftCreatingGenerator.
    Redshift.RDBMS -> DialectScriptingService(rdbms, ::RedshiftCreatingGenerator, ::PostgresDropGenerator) { c, t ->
      GenericAlterGenerator(c, t, GenericCreatingGenerator(c, t), GenericDropGenerator(c, t))
    }
    Mysql.RDBMS -> DialectScriptingService(rdbms, ::MysqlCreatingGenerator, ::MysqlDropGenerator) { c, t ->
      MysqlAlterGenerator(c, t, MysqlCreatingGenerator(c, t), MysqlDropGenerator(c, t))
    }
    Oracle.RDBMS -> DialectScriptingService(rdbms, ::OraCreatingGenerator, ::OraDropGenerator) { c, t ->
      OraAlterGenerator(c, t, OraCreatingGenerator(c, t), OraDropGenerator(c, t))
    }
    Sqlite.RDBMS -> DialectScriptingService(rdbms, ::SqliteCreatingGenerator, ::SqliteDropGenerator) { c, t ->
      SqliteAlterGenerator(c, t, SqliteCreatingGenerator(c, t), SqliteDropGenerator(c, t))
    }
    H2db.RDBMS -> DialectScriptingService(rdbms, ::H2CreatingGenerator, ::H2DropGenerator) { c, t ->
      H2AlterGenerator(c, t, H2CreatingGenerator(c, t), H2DropGenerator(c, t))
    }
    // No HSQLDB constant is imported, so this branch matches against the value kept in the
    // companion object.
    HSQLDB -> DialectScriptingService(rdbms, ::HsqlCreatingGenerator, ::HsqlDropGenerator) { c, t ->
      HsqlAlterGenerator(c, t, HsqlCreatingGenerator(c, t), HsqlDropGenerator(c, t))
    }
    Sybase.RDBMS -> DialectScriptingService(rdbms, ::SybaseCreatingGenerator, ::SybaseDropGenerator) { c, t ->
      SybaseAlterGenerator(c, t, SybaseCreatingGenerator(c, t), SybaseDropGenerator(c, t))
    }
    else -> GenericScriptingService(rdbms)
  }

  private companion object {
    /**
     * The value is built once, when the companion is initialized, and every call compares against
     * it.
     */
    val HSQLDB: Rdbms = Rdbms.of("HSQLDB")
  }
}

/** Scripting with one server kind's own creating, drop and alter generators. */
class DialectScriptingService(rdbms: Rdbms,
                              private val creating: (ScriptingContext, ScriptingTask) -> BaseCreatingGenerator,
                              private val drop: (ScriptingContext, ScriptingTask) -> BaseDropGenerator,
                              private val alter: (ScriptingContext, ScriptingTask) -> BaseAlterGenerator) : ScriptingService(rdbms) {
  /**
   * Each call runs the factory function again, so every request gets a new generator.
   */
  override fun createCreatingGenerator(context: ScriptingContext, task: ScriptingTask): BaseCreatingGenerator = creating(context, task)

  override fun createDropGenerator(context: ScriptingContext, task: ScriptingTask): BaseDropGenerator = drop(context, task)

  override fun createAlterGenerator(context: ScriptingContext, task: ScriptingTask): BaseAlterGenerator = alter(context, task)
}

/** Scripting with the generic generators, for a server kind that has no scripting of its own. */
class GenericScriptingService(rdbms: Rdbms) : ScriptingService(rdbms) {
  override fun createCreatingGenerator(context: ScriptingContext, task: ScriptingTask): BaseCreatingGenerator =
    GenericCreatingGenerator(context, task)

  override fun createDropGenerator(context: ScriptingContext, task: ScriptingTask): BaseDropGenerator =
    GenericDropGenerator(context, task)

  /**
   * Like the dialect alter generators, the generic one gets new creating and drop generators of
   * its own for the same context and task.
   */
  override fun createAlterGenerator(context: ScriptingContext, task: ScriptingTask): BaseAlterGenerator =
    GenericAlterGenerator(context, task, GenericCreatingGenerator(context, task), GenericDropGenerator(context, task))
}
