// Stand-in for the IDE platform's Library: a named set of class and source roots, edited through a modifiable model.
package com.intellij.openapi.roots.libraries;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.vfs.VirtualFile;

public interface Library extends Disposable {
  String getName();

  String[] getUrls(OrderRootType rootType);

  VirtualFile[] getFiles(OrderRootType rootType);

  ModifiableModel getModifiableModel();

  interface ModifiableModel extends Disposable {
    void addRoot(String url, OrderRootType rootType);

    void addRoot(VirtualFile file, OrderRootType rootType);

    boolean removeRoot(String url, OrderRootType rootType);

    String[] getUrls(OrderRootType rootType);

    void setName(String name);

    void commit();
  }
}
