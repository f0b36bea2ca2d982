// Stand-in for the database plug-in's DatabaseDriverManager: the known driver definitions, by id.
package com.intellij.database.dataSource;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseDriverManager {
  private static final DatabaseDriverManager INSTANCE = new DatabaseDriverManager();
  /**
   * This stub starts with no drivers, whereas the plug-in's manager comes with its bundled driver
   * definitions.
   */
  private final Map<String, DatabaseDriver> myDrivers = new LinkedHashMap<>();

  public static DatabaseDriverManager getInstance() {
    return INSTANCE;
  }

  public synchronized Collection<DatabaseDriver> getDrivers() {
    return myDrivers.values();
  }

  public synchronized DatabaseDriver getDriver(String id) {
    return id == null ? null : myDrivers.get(id);
  }

  public synchronized DatabaseDriver createDriver(String name, String driverClass, String id) {
    DatabaseDriverImpl driver = new DatabaseDriverImpl(id != null ? id : name, name, driverClass);
    myDrivers.put(driver.getId(), driver);
    return driver;
  }

  public synchronized void updateDriver(DatabaseDriver driver) {
    myDrivers.put(driver.getId(), driver);
  }
}
