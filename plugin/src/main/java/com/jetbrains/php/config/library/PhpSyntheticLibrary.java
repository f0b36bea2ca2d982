/*
 * Named library over a given collection of root files, with an optional icon, shown in project
 * views without a location string. Equality and hash code use only the roots, so instances with
 * equal roots but different names or icons compare equal.
 */
package com.jetbrains.php.config.library;

import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.roots.SyntheticLibrary;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSyntheticLibrary extends SyntheticLibrary implements ItemPresentation {
  private final Collection<VirtualFile> myRoots;
  private final String myLibraryName;
  @Nullable private final Icon myIcon;

  public PhpSyntheticLibrary(Collection<VirtualFile> roots, @NotNull String libraryName, @Nullable Icon icon) {
    myRoots = roots;
    myLibraryName = libraryName;
    myIcon = icon;
  }

  @NotNull
  @Override
  public Collection<VirtualFile> getSourceRoots() {
    return myRoots;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The exact class check keeps subclass instances from ever equalling instances of this class.
    if (o == null || o.getClass() != PhpSyntheticLibrary.class) return false;

    return myRoots.equals(((PhpSyntheticLibrary)o).getSourceRoots());
  }

  @Override
  public int hashCode() {
    return myRoots.hashCode();
  }

  @Nullable
  @Override
  public String getPresentableText() {
    return myLibraryName;
  }

  @Nullable
  @Override
  public String getLocationString() {
    return null;
  }

  @Nullable
  @Override
  public Icon getIcon(boolean unused) {
    return myIcon;
  }
}
