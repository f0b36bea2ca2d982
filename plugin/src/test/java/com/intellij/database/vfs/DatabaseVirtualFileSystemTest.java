/*
 * Registers a global read-only data source in the shared storage, builds the VFS path of a view
 * inside a schema, and resolves that path back to a file. The test expects the path to nest kind
 * and name segments under the data source id. The file must carry the id and the object path, be
 * non-writable, and come back as the same instance on a second lookup.
 */
package com.intellij.database.vfs;

import com.intellij.database.dataSource.DataSourceStorage;
import com.intellij.database.dataSource.LocalDataSource;
import com.intellij.database.model.ObjectKind;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DatabaseVirtualFileSystemTest {
  @Test
  void pathsLeadToObjectFilesThatFollowTheDataSourceReadOnlyFlag() {
    LocalDataSource ds = new LocalDataSource("reports", "org.postgresql.Driver", "jdbc:postgresql://localhost/r", null, null);
    ds.setUniqueId("ds-vfs");
    ds.setGlobal(true);
    ds.setReadOnly(true);
    // The data source must be in storage before the lookup, because paths with unknown ids resolve
    // to null.
    DataSourceStorage.getStorage().addDataSource(ds);

    ObjectPath view = ObjectPath.create("sales/2024", ObjectKind.VIEW, true, null,
                                        ObjectPath.create("public", ObjectKind.SCHEMA, true, null, null));
    String path = DatabaseVirtualFileSystem.getPath("ds-vfs", view, true);
    assertTrue(path.startsWith("ds-vfs/schema/public/view/"), path);
    assertTrue(path.endsWith(".sql"), path);

    DatabaseVirtualFileSystem fs = new DatabaseVirtualFileSystem();
    DatabaseElementVirtualFileImpl file = (DatabaseElementVirtualFileImpl)fs.findFileByPath(path);
    assertEquals("ds-vfs", file.getDataSourceId());
    assertEquals(view, file.getObjectPath());
    assertFalse(file.isWritable());
    assertSame(file, fs.findFileByPath(path));
    // Null is returned both for an unregistered id and for an unknown kind segment.
    assertNull(fs.findFileByPath("unknown-ds/schema/public"));
    assertNull(fs.findFileByPath("ds-vfs/no-such-kind/x"));
  }
}
