/*
 * Holds the interpreter id of remote Behat settings. The id is serialized as the interpreter_id
 * attribute, and the interpreters manager turns it into a display name when the default name is
 * built.
 */
package com.jetbrains.php.behat;

import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;
import com.jetbrains.php.config.interpreters.PhpInterpreterDependentSettings;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Behat settings for one (remote) PHP interpreter, named after it ("Interpreter: name", as the manager looks them up)
 * and stored under their own tag.
 */
@Tag(BehatByInterpreterSettings.TAG)
public class BehatByInterpreterSettings extends BehatSettings implements PhpInterpreterDependentSettings {
  public static final String TAG = "behat_by_interpreter";

  private String myInterpreterId;

  @Override
  @Attribute("interpreter_id")
  public @Nullable String getInterpreterId() {
    return myInterpreterId;
  }

  public void setInterpreterId(@Nullable String interpreterId) {
    myInterpreterId = interpreterId;
  }

  @Override
  public void updateInterpreterId(Map<String, String> oldToNewIds) {
    // Ids absent from the mapping keep their current value, so a partial remap leaves unrelated
    // settings untouched.
    String newId = oldToNewIds.get(myInterpreterId);
    if (newId != null) {
      myInterpreterId = newId;
    }
  }

  @Override
  public @NotNull String getDefaultName(@Nullable Project project) {
    return "Interpreter: " + PhpInterpretersManagerImpl.getInstance(project).findInterpreterName(myInterpreterId);
  }

  @Override
  public BehatSettings clone() {
    // The id is copied onto a fresh instance before it is handed to the base clone(settings).
    BehatByInterpreterSettings settings = new BehatByInterpreterSettings();
    settings.myInterpreterId = myInterpreterId;
    return clone(settings);
  }
}
