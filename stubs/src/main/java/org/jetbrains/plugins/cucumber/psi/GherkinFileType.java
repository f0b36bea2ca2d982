// Stand-in for the Gherkin plug-in's GherkinFileType: the file type of .feature files.
package org.jetbrains.plugins.cucumber.psi;

import com.intellij.openapi.fileTypes.FileType;
import javax.swing.Icon;
import org.jetbrains.annotations.NotNull;

public final class GherkinFileType implements FileType {
  public static final GherkinFileType INSTANCE = new GherkinFileType();

  private GherkinFileType() {
  }

  @NotNull
  @Override
  public String getName() {
    return "Cucumber";
  }

  @NotNull
  @Override
  public String getDescription() {
    return "Cucumber scenario files";
  }

  @NotNull
  @Override
  public String getDefaultExtension() {
    return "feature";
  }

  @Override
  public Icon getIcon() {
    return null;
  }

  @Override
  public boolean isBinary() {
    return false;
  }
}
