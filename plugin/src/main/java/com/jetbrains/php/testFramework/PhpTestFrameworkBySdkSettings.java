/*
 * Holds test framework settings tied to one PHP interpreter, identified by an id saved as the
 * interpreter_id attribute of a settings_by_sdk tag. Its display name is looked up from that id
 * through the interpreters manager. File paths are stored and read back unchanged. When
 * interpreter ids are remapped, updateInterpreterId swaps in the new id.
 */
package com.jetbrains.php.testFramework;

import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;
import com.jetbrains.php.config.interpreters.PhpInterpreterDependentSettings;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Tag("settings_by_sdk")
public class PhpTestFrameworkBySdkSettings extends PhpTestFrameworkSettings implements PhpInterpreterDependentSettings {
  private static final String UNDEFINED = "Undefined interpreter";
  private static final String INTERPRETER = "Interpreter: ";

  private String myInterpreterId;

  @Override
  @Attribute("interpreter_id")
  @Nullable
  public String getInterpreterId() {
    return myInterpreterId;
  }

  public void setInterpreterId(@Nullable String interpreterId) {
    this.myInterpreterId = interpreterId;
  }

  @Override
  @NotNull
  public String getDefaultName(@Nullable Project project) {
    // A null name means the id matched no interpreter, which gives "Undefined interpreter"; a name
    // "PHP 8" gives "Interpreter: PHP 8".
    String name = PhpInterpretersManagerImpl.getInstance(project).findInterpreterName(getInterpreterId());
    return name == null ? UNDEFINED : INTERPRETER + name;
  }

  @Override
  public PhpTestFrameworkBySdkSettings clone() {
    // Builds a fresh instance and copies the id, then passes it to clone(settings) to copy the
    // rest of the state.
    PhpTestFrameworkBySdkSettings settings = new PhpTestFrameworkBySdkSettings();
    settings.myInterpreterId = myInterpreterId;
    clone(settings);
    return settings;
  }

  @Override
  protected String serialize(@Nullable String path) {
    // Paths are written as given, with no conversion, and deserialize mirrors this.
    return path;
  }

  @Override
  protected String deserialize(@Nullable String path) {
    return path;
  }

  @Override
  public void updateInterpreterId(Map<String, String> oldInterpreterIdToNew) {
    // The id changes only when the map has it as a key; an id absent from the map is left as it
    // was.
    if (oldInterpreterIdToNew.containsKey(myInterpreterId)) {
      myInterpreterId = oldInterpreterIdToNew.get(myInterpreterId);
    }
  }
}
