/*
 * Keeps a fixed catalogue of PHP extension names grouped into categories, each enum constant
 * holding a display title and its names. One shared holder, created when the class loads, is
 * handed out by getHolderInstance and turns a category's names into a list. OTHERS is given no
 * names, so its list is empty.
 */
package com.jetbrains.php.config;

import org.jetbrains.annotations.NotNull;

/**
 * The PHP extensions the IDE knows of, grouped by where they come from. Extensions named in no category fall under
 * {@link ExtensionCategory#OTHERS}.
 */
public final class PhpExtensionsManager {
  /**
   * One instance for the whole IDE: every getHolderInstance call returns this same holder.
   */
  private static final PhpExtensionsHolder HOLDER = new PhpExtensionsHolder();

  private PhpExtensionsManager() {
  }

  public static @NotNull PhpExtensionsHolder getHolderInstance() {
    return HOLDER;
  }

  public enum ExtensionCategory {
    CORE("Core",
      "Core", "csprng", "date", "regex", "filter", "hash", "Phar", "password", "Reflection", "session", "SPL",
      "standard", "superglobals", "tokenizer", "apache", "meta", "random"),
    BUNDLED("Bundled",
      "bcmath", "calendar", "ctype", "dba", "exif", "fileinfo", "ftp", "gd", "iconv", "intl", "json", "mbstring",
      "pcntl", "pcre", "PDO", "posix", "shmop", "sysvmsg", "sysvsem", "sysvshm", "sockets", "sqlite3", "xmlrpc",
      "zlib"),
    EXTERNAL("External",
      "bz2", "curl", "dom", "enchant", "gettext", "gmp", "imap", "interbase", "ldap", "libxml", "mcrypt", "mssql",
      "mysql", "mysqli", "oci8", "odbc", "Zend OPcache", "openssl", "pdo_ibm", "pdo_mysql", "pdo_pgsql",
      "pdo_sqlite", "pgsql", "pspell", "readline", "recode", "SimpleXML", "snmp", "soap", "sodium", "sybase", "tidy",
      "wddx", "xml", "xmlreader", "xmlwriter", "xsl", "zip"),
    PECL("PECL",
      "apc", "apcu", "cubrid", "gearman", "geoip", "gmagick", "http", "ibm_db2", "imagick", "inotify", "libevent",
      "mailparse", "memcache", "memcached", "mime_magic", "ming", "mongo", "mongodb", "ncurses", "oauth", "Parle",
      "pthreads", "SplType", "SQLite", "sqlsrv", "ssh2", "solr", "svn", "sync", "wincache", "xhprof", "yaml", "yaf"),
    OTHERS("Others");

    private final String myName;
    private final String[] myExtensions;

    /**
     * The first argument is the title. The remaining arguments, possibly none as for OTHERS,
     * become the category's names.
     */
    ExtensionCategory(String name, String... extensions) {
      myName = name;
      myExtensions = extensions;
    }

    /** The category's title in the extension tree. */
    public @NotNull String getName() {
      return myName;
    }

    /**
     * Package-private and returns the stored array itself, so a write to it would change the
     * category for every caller.
     */
    @NotNull String[] getExtensions() {
      return myExtensions;
    }
  }
}
