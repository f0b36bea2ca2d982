package com.intellij.persistence.database.console;

import com.intellij.ide.plugins.HostAction;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** The host's "action Persistence.RunSqlScript" runs an SQL file against the data source of the project's .idea, a PostgreSQL
 * or MariaDB server that the test starts on a free local port (skipped where the server's binaries are missing). */
class RunSqlScriptHostTest {
  private static final Path BIN = Path.of("/usr/lib/postgresql/15/bin");

  @Test
  void runsTheScriptAgainstPostgresql() throws Exception {
    assumeTrue(Files.isExecutable(BIN.resolve("initdb")), "PostgreSQL 15 is not installed");
    boolean root = "root".equals(System.getProperty("user.name"));
    Path dir = Files.createTempDirectory("pg");
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // The server refuses to run as root: there it runs as the postgres user.
    if (root) run(false, "chown", "-R", "postgres", dir.toString());
    run(root, BIN.resolve("initdb").toString(), "-D", dir.resolve("data").toString(), "-A", "trust", "-U", "postgres");
    run(root, BIN.resolve("pg_ctl").toString(), "-D", dir.resolve("data").toString(), "-w", "-l", dir.resolve("log").toString(),
        "-o", "-p " + port + " -c listen_addresses=127.0.0.1 -k " + dir, "start");
    try {
      Path project = project(dir, "postgresql", "org.postgresql.Driver", "jdbc:postgresql://127.0.0.1:" + port + "/postgres", "postgres");
      Path script = project.resolve("script.sql");
      Files.writeString(script, """
        -- a table; its rows
        create table "Customer" (id int primary key, name text);
        insert into "Customer" values (1, 'a;b'), (2, 'c');
        create function total() returns bigint as $$ select count(*) from "Customer"; $$ language sql;
        drop table nothing_here;
        """);
      // The run tab's console prints to the host's output as the statements run; the script itself is unchanged.
      String out = runScript(script);
      assertEquals(List.of("-- a table; its rows\ncreate table \"Customer\" (id int primary key, name text)",
                           "0 row(s) affected", "insert into \"Customer\" values (1, 'a;b'), (2, 'c')", "2 row(s) affected",
                           "create function total() returns bigint as $$ select count(*) from \"Customer\"; $$ language sql",
                           "0 row(s) affected", "drop table nothing_here", "[42P01] ERROR: table \"nothing_here\" does not exist"),
                   List.of(out.replaceAll(" in \\d+ ms", "").replace("rows\ncreate", "rows\u0000create").split("\n"))
                     .stream().map(s -> s.replace('\u0000', '\n')).toList());
    }
    finally {
      run(root, BIN.resolve("pg_ctl").toString(), "-D", dir.resolve("data").toString(), "-m", "immediate", "stop");
      run(false, "rm", "-rf", dir.toString());
    }
  }

  @Test
  void runsTheScriptAgainstMariadb() throws Exception {
    Path server = Path.of("/usr/sbin/mariadbd"), installDb = Path.of("/usr/bin/mariadb-install-db");
    assumeTrue(Files.isExecutable(server) && Files.isExecutable(installDb), "MariaDB is not installed");
    Path dir = Files.createTempDirectory("maria");
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // The server runs as the user running the test (root only where it is named explicitly).
    String user = "--user=" + System.getProperty("user.name"), data = "--datadir=" + dir.resolve("data");
    run(false, installDb.toString(), "--no-defaults", data, "--auth-root-authentication-method=normal", "--skip-test-db", user);
    Process process = new ProcessBuilder(server.toString(), "--no-defaults", data, "--port=" + port, "--bind-address=127.0.0.1",
                                         "--socket=" + dir.resolve("sock"), "--pid-file=" + dir.resolve("pid"), user)
      .redirectErrorStream(true).redirectOutput(dir.resolve("log").toFile()).start();
    try {
      awaitPort(port);
      Path project = project(dir, "mariadb", "org.mariadb.jdbc.Driver", "jdbc:mariadb://127.0.0.1:" + port + "/?sslMode=disable", "root");
      Path script = project.resolve("script.sql");
      Files.writeString(script, """
        create database shop;
        create table shop.`Cust;omer` (id int primary key, name text);
        # a comment; MariaDB's
        insert into shop.`Cust;omer` values (1, 'a\\';b'), (2, 'c');
        DELIMITER //
        create procedure shop.p() begin select 1; select 2; end //
        delimiter ;
        call shop.p();
        drop table shop.nothing_here;
        """);
      assertEquals(List.of("create database shop", "1 row(s) affected", "create table shop.`Cust;omer` (id int primary key, name text)",
                           "0 row(s) affected", "# a comment; MariaDB's", "insert into shop.`Cust;omer` values (1, 'a\\';b'), (2, 'c')", "2 row(s) affected",
                           "create procedure shop.p() begin select 1; select 2; end", "0 row(s) affected", "call shop.p()", "Executed",
                           "drop table shop.nothing_here", "[42S02][1051] Unknown table 'shop.nothing_here'"),
                   List.of(runScript(script).replaceAll(" in \\d+ ms|\\(conn=\\d+\\) ", "").split("\n")));
      // Beside a PostgreSQL data source, a script that .idea/sqldialects.xml maps to MariaDB is split as MariaDB's.
      Path two = project(dir.resolve("two"), "mariadb", "org.mariadb.jdbc.Driver", "jdbc:mariadb://127.0.0.1:" + port + "/?sslMode=disable", "root");
      Path xml = two.resolve(".idea/dataSources.xml");
      Files.writeString(xml, Files.readString(xml).replace("</component>", "<data-source source=\"LOCAL\" name=\"pg\" uuid=\"5d3d\">" +
        "<jdbc-driver>org.postgresql.Driver</jdbc-driver><jdbc-url>jdbc:postgresql://127.0.0.1:1/db</jdbc-url></data-source></component>"));
      Files.writeString(two.resolve(".idea/sqldialects.xml"), "<project version=\"4\"><component name=\"SqlDialectMappings\">" +
        "<file url=\"file://$PROJECT_DIR$/m.sql\" dialect=\"MariaDB\" /></component></project>");
      com.intellij.openapi.ui.DialogWrapper.typedByUser = "db";
      try {
        assertEquals(List.of("Choose Data Source: db", "# note", "select 1 as `a;b`", "Executed"),
                     List.of(runScript(Files.writeString(two.resolve("m.sql"), "# note\nselect 1 as `a;b`;\n")).replaceAll(" in \\d+ ms", "").split("\n")));
      }
      finally {
        com.intellij.openapi.ui.DialogWrapper.typedByUser = null;
      }
    }
    finally {
      process.destroy();
      process.waitFor(60, TimeUnit.SECONDS);
      run(false, "rm", "-rf", dir.toString());
    }
  }

  /** With two data sources the host answers the chooser with the one the user typed (else the first by name). */
  @Test
  void runsTheScriptAgainstTheChosenDataSourceOfTwo() throws Exception {
    Path project = project(Files.createTempDirectory("two"), "postgresql", "org.postgresql.Driver", "jdbc:postgresql://127.0.0.1:1/db", "postgres");
    Path xml = project.resolve(".idea/dataSources.xml");
    Files.writeString(xml, Files.readString(xml).replace("</component>", """
      <data-source source="LOCAL" name="an" uuid="5d3d"><jdbc-driver>org.mariadb.jdbc.Driver</jdbc-driver>
      <jdbc-url>jdbc:mariadb://127.0.0.1:1/</jdbc-url></data-source></component>"""));
    Files.writeString(project.resolve("s.sql"), "select 1;");
    com.intellij.openapi.ui.DialogWrapper.typedByUser = "db";
    try {
      String out = runScript(project.resolve("s.sql"));
      assertTrue(out.startsWith("Choose Data Source: db\norg.postgresql.util.PSQLException: Connection to 127.0.0.1:1 refused"), out);
    }
    finally {
      com.intellij.openapi.ui.DialogWrapper.typedByUser = null;
    }
  }

  /** A typed name that matches no data source leaves the filtered chooser empty: nothing is chosen or run. */
  @Test
  void runsNothingWhenTheTypedNameMatchesNoDataSource() throws Exception {
    Path project = project(Files.createTempDirectory("none"), "postgresql", "org.postgresql.Driver", "jdbc:postgresql://127.0.0.1:1/db", "postgres");
    Path xml = project.resolve(".idea/dataSources.xml");
    Files.writeString(xml, Files.readString(xml).replace("</component>", "<data-source source=\"LOCAL\" name=\"an\" uuid=\"5d3d\">" +
      "<jdbc-driver>org.mariadb.jdbc.Driver</jdbc-driver><jdbc-url>jdbc:mariadb://127.0.0.1:1/</jdbc-url></data-source></component>"));
    com.intellij.openapi.ui.DialogWrapper.typedByUser = "nosuchds";
    try {
      assertEquals("Choose Data Source: no item matches 'nosuchds'", runScript(Files.writeString(project.resolve("s.sql"), "select 1;")));
    }
    finally {
      com.intellij.openapi.ui.DialogWrapper.typedByUser = null;
    }
  }

  /** A project folder in the directory whose .idea names one data source (driver, URL, user). */
  private static Path project(Path dir, String driverRef, String driver, String url, String user) throws Exception {
    Path project = Files.createDirectories(dir.resolve("project/.idea")).getParent();
    Files.writeString(project.resolve(".idea/dataSources.xml"), """
      <project version="4">
        <component name="DataSourceManagerImpl" format="xml" multifile-model="true">
          <data-source source="LOCAL" name="db" uuid="5d3c">
            <driver-ref>%s</driver-ref>
            <jdbc-driver>%s</jdbc-driver>
            <jdbc-url>%s</jdbc-url>
          </data-source>
        </component>
      </project>""".formatted(driverRef, driver, url));
    Files.writeString(project.resolve(".idea/dataSources.local.xml"), """
      <project version="4">
        <component name="dataSourceStorageLocal">
          <data-source name="db" uuid="5d3c"><user-name>%s</user-name></data-source>
        </component>
      </project>""".formatted(user));
    return project;
  }

  private String runScript(Path script) throws Exception {
    return com.jetbrains.php.run.RunHostTest.printed(
      () -> HostAction.perform("Persistence.RunSqlScript", script.toString(), null, getClass().getClassLoader())).strip();
  }

  private static void awaitPort(int port) throws Exception {
    for (int i = 0; i < 300; i++) {
      try (java.net.Socket ignored = new java.net.Socket("127.0.0.1", port)) {
        return;
      }
      catch (java.io.IOException e) {
        Thread.sleep(100);
      }
    }
    assumeTrue(false, "the server did not start on port " + port);
  }

  private static void run(boolean asPostgres, String... command) throws Exception {
    List<String> line = new ArrayList<>(asPostgres ? List.of("runuser", "-u", "postgres", "--") : List.of());
    line.addAll(List.of(command));
    Process process = new ProcessBuilder(line).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
    assumeTrue(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0, "could not run " + line);
  }
}
