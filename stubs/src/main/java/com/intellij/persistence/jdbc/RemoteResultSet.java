// Stand-in for the database plug-in's RemoteResultSet: a result set held by the driver process.
package com.intellij.persistence.jdbc;

import java.rmi.RemoteException;

public interface RemoteResultSet {
  int scrollToEnd(int rowNum) throws RemoteException;
}
