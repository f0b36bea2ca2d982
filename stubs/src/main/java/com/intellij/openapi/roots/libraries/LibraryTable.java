// Stand-in for the IDE platform's LibraryTable: the libraries of a module or project, edited through a modifiable model.
package com.intellij.openapi.roots.libraries;

import com.intellij.openapi.Disposable;

public interface LibraryTable {
  Library[] getLibraries();

  Library getLibraryByName(String name);

  ModifiableModel getModifiableModel();

  interface ModifiableModel extends Disposable {
    Library createLibrary(String name);

    Library createLibrary(String name, PersistentLibraryKind<?> kind);

    void removeLibrary(Library library);

    Library[] getLibraries();

    Library getLibraryByName(String name);

    void commit();
  }
}
