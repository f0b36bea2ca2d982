/*
 * Supplies the documentation title for a PHP file and takes everything else from
 * PhpDefaultDocSource.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.navigation.ItemPresentation;
import com.jetbrains.php.lang.psi.PhpFile;

import org.jetbrains.annotations.NotNull;

public class PhpFileDocSource extends PhpDefaultDocSource {
  private PhpFile myFile;

  public PhpFileDocSource(PhpFile element) {
    super(element);
    myFile = element;
  }

  /**
   * Prefers the presentation's location string with backslashes turned into forward slashes, so
   * "src\lib" becomes "src/lib". Falls back to the parent title when there is no presentation or
   * no location string.
   */
  @Override @NotNull
  public String getTitle() {
    ItemPresentation presentation = myFile.getPresentation();
    if (presentation == null) {
      String title = super.getTitle();
      if (title != null) {
        return title;
      }
    }
    else {
      String title = presentation.getLocationString();
      if (title != null) {
        title = title.replace('\\', '/');
      }
      String s = title == null ? super.getTitle():title;
      if (s != null) {
        return s;
      }
    }
    throw new IllegalStateException("Should not get here");
  }
}
