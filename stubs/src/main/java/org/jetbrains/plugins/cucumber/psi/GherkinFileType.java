// Stand-in for the Gherkin plug-in's GherkinFileType: the file type of .feature files, in the Gherkin language.
package org.jetbrains.plugins.cucumber.psi;

import com.intellij.openapi.fileTypes.LanguageFileType;
import javax.swing.Icon;
import org.jetbrains.annotations.NotNull;

public final class GherkinFileType extends LanguageFileType {
  public static final GherkinFileType INSTANCE = new GherkinFileType();

  private GherkinFileType() {
    super(GherkinLanguage.INSTANCE);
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
}
