// Stand-in for the database plug-in's DefaultsInstaller: sets the introspection scope of a new data source to the user's schema.
package com.intellij.database.dataSource;

public class DefaultsInstaller {
  private final AbstractDataSource myDataSource;

  public DefaultsInstaller(AbstractDataSource dataSource) {
    myDataSource = dataSource;
  }

  public DefaultsInstaller setupIntrospectionScopeByDefault(DatabaseConnection connection, String userSchema) {
    return this;
  }

  public void saveSchemas() {
  }
}
