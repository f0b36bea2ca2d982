/*
 * Offers a quick fix for deprecated driver-specific constants declared on the \PDO class. Each
 * constant is paired with its replacement on a Pdo\<Driver> class. createFixes narrows the
 * deprecated element in steps: it must be a Field, it must belong to a class whose name matches
 * \PDO, and its name must be a key in DEPRECATED_PDO_DRIVER_CONSTANTS. Each failed step returns an
 * empty list at once. Only an element that passes every step is wrapped, with its mapped target,
 * in a single PdoDriverConstantFix.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.psi.PsiElement
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.PhpNamedElement

class PhpPdoDriverConstantDeprecationFixProvider : PhpDeprecationQuickFixesProvider {
    override fun createFixes(deprecatedReference: PsiElement, deprecatedElement: PhpNamedElement): Collection<LocalQuickFix> {
        // Only Field elements can name a PDO constant here, so any other kind of deprecated
        // element gets no fix.
        if (deprecatedElement !is Field) return emptyList()
        // A field with no containing class cannot be a member of \PDO, so it is dropped.
        val containingClass = deprecatedElement.getContainingClass() ?: return emptyList()
        // The class name is compared through PhpLangUtil rather than with plain string equality.
        // Fields of any other class are skipped even if their names appear in the table.
        if (!PhpLangUtil.equalsClassNames(containingClass.getFQN(), "\\PDO")) return emptyList()
        val constantName = deprecatedElement.getName()
        // The lookup uses the exact constant name, so MYSQL_ATTR_SSL_CA yields
        // Pdo\Mysql::ATTR_SSL_CA. PDO constants that are not in the table give no fix.
        val replacementFqn = DEPRECATED_PDO_DRIVER_CONSTANTS[constantName] ?: return emptyList()
        // Exactly one fix is offered for each reference. The replacement is passed as stored,
        // without a leading backslash.
        return listOf(PdoDriverConstantFix(replacementFqn))
    }
}

// Maps the deprecated PDO driver-specific global constants to their replacements on the
// corresponding Pdo\<Driver> classes.
private val DEPRECATED_PDO_DRIVER_CONSTANTS: Map<String, String> = mapOf(
  "MYSQL_ATTR_USE_BUFFERED_QUERY" to "Pdo\\Mysql::ATTR_USE_BUFFERED_QUERY",
  "MYSQL_ATTR_LOCAL_INFILE" to "Pdo\\Mysql::ATTR_LOCAL_INFILE",
  "MYSQL_ATTR_INIT_COMMAND" to "Pdo\\Mysql::ATTR_INIT_COMMAND",
  "MYSQL_ATTR_MAX_BUFFER_SIZE" to "Pdo\\Mysql::ATTR_MAX_BUFFER_SIZE",
  "MYSQL_ATTR_READ_DEFAULT_FILE" to "Pdo\\Mysql::ATTR_READ_DEFAULT_FILE",
  "MYSQL_ATTR_READ_DEFAULT_GROUP" to "Pdo\\Mysql::ATTR_READ_DEFAULT_GROUP",
  "MYSQL_ATTR_COMPRESS" to "Pdo\\Mysql::ATTR_COMPRESS",
  "MYSQL_ATTR_DIRECT_QUERY" to "Pdo\\Mysql::ATTR_DIRECT_QUERY",
  "MYSQL_ATTR_FOUND_ROWS" to "Pdo\\Mysql::ATTR_FOUND_ROWS",
  "MYSQL_ATTR_IGNORE_SPACE" to "Pdo\\Mysql::ATTR_IGNORE_SPACE",
  "MYSQL_ATTR_SSL_KEY" to "Pdo\\Mysql::ATTR_SSL_KEY",
  "MYSQL_ATTR_SSL_CERT" to "Pdo\\Mysql::ATTR_SSL_CERT",
  "MYSQL_ATTR_SSL_CA" to "Pdo\\Mysql::ATTR_SSL_CA",
  "MYSQL_ATTR_SSL_CAPATH" to "Pdo\\Mysql::ATTR_SSL_CAPATH",
  "MYSQL_ATTR_SSL_CIPHER" to "Pdo\\Mysql::ATTR_SSL_CIPHER",
  "MYSQL_ATTR_SERVER_PUBLIC_KEY" to "Pdo\\Mysql::ATTR_SERVER_PUBLIC_KEY",
  "MYSQL_ATTR_MULTI_STATEMENTS" to "Pdo\\Mysql::ATTR_MULTI_STATEMENTS",
  "MYSQL_ATTR_SSL_VERIFY_SERVER_CERT" to "Pdo\\Mysql::ATTR_SSL_VERIFY_SERVER_CERT",
  "MYSQL_ATTR_LOCAL_INFILE_DIRECTORY" to "Pdo\\Mysql::ATTR_LOCAL_INFILE_DIRECTORY",
  "PGSQL_ATTR_DISABLE_PREPARES" to "Pdo\\Pgsql::ATTR_DISABLE_PREPARES",
  "SQLITE_DETERMINISTIC" to "Pdo\\Sqlite::DETERMINISTIC",
  "SQLITE_ATTR_OPEN_FLAGS" to "Pdo\\Sqlite::ATTR_OPEN_FLAGS",
  "SQLITE_OPEN_READONLY" to "Pdo\\Sqlite::OPEN_READONLY",
  "SQLITE_OPEN_READWRITE" to "Pdo\\Sqlite::OPEN_READWRITE",
  "SQLITE_OPEN_CREATE" to "Pdo\\Sqlite::OPEN_CREATE",
  "SQLITE_ATTR_READONLY_STATEMENT" to "Pdo\\Sqlite::ATTR_READONLY_STATEMENT",
  "SQLITE_ATTR_EXTENDED_RESULT_CODES" to "Pdo\\Sqlite::ATTR_EXTENDED_RESULT_CODES",
  "FB_ATTR_DATE_FORMAT" to "Pdo\\Firebird::ATTR_DATE_FORMAT",
  "FB_ATTR_TIME_FORMAT" to "Pdo\\Firebird::ATTR_TIME_FORMAT",
  "FB_ATTR_TIMESTAMP_FORMAT" to "Pdo\\Firebird::ATTR_TIMESTAMP_FORMAT",
  "DBLIB_ATTR_CONNECTION_TIMEOUT" to "Pdo\\Dblib::ATTR_CONNECTION_TIMEOUT",
  "DBLIB_ATTR_QUERY_TIMEOUT" to "Pdo\\Dblib::ATTR_QUERY_TIMEOUT",
  "DBLIB_ATTR_STRINGIFY_UNIQUEIDENTIFIER" to "Pdo\\Dblib::ATTR_STRINGIFY_UNIQUEIDENTIFIER",
  "DBLIB_ATTR_VERSION" to "Pdo\\Dblib::ATTR_VERSION",
  "DBLIB_ATTR_TDS_VERSION" to "Pdo\\Dblib::ATTR_TDS_VERSION",
  "DBLIB_ATTR_SKIP_EMPTY_ROWSETS" to "Pdo\\Dblib::ATTR_SKIP_EMPTY_ROWSETS",
  "DBLIB_ATTR_DATETIME_CONVERT" to "Pdo\\Dblib::ATTR_DATETIME_CONVERT",
  "ODBC_ATTR_USE_CURSOR_LIBRARY" to "Pdo\\Odbc::ATTR_USE_CURSOR_LIBRARY",
  "ODBC_ATTR_ASSUME_UTF8" to "Pdo\\Odbc::ATTR_ASSUME_UTF8",
  "ODBC_SQL_USE_IF_NEEDED" to "Pdo\\Odbc::SQL_USE_IF_NEEDED",
  "ODBC_SQL_USE_ODBC" to "Pdo\\Odbc::SQL_USE_ODBC",
  "ODBC_SQL_USE_DRIVER" to "Pdo\\Odbc::SQL_USE_DRIVER",
)
