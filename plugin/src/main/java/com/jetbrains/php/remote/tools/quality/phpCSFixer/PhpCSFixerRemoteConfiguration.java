/*
 * Holds a PHP CS Fixer configuration tied to a PHP interpreter by its id. It is persisted under
 * the phpcs_fixer_by_interpreter XML tag, with the id as the interpreter_id attribute. getId and
 * getPresentableName fall back to a fixed undefined label when the id or the resolved name is null
 * or empty, so both return a non-null string. clone copies the id into a fresh instance before
 * handing it to the inherited clone overload.
 */
package com.jetbrains.php.remote.tools.quality.phpCSFixer;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkDependentConfiguration;
import com.jetbrains.php.tools.quality.phpCSFixer.PhpCSFixerConfiguration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Tag("phpcs_fixer_by_interpreter")
public class PhpCSFixerRemoteConfiguration extends PhpCSFixerConfiguration implements PhpSdkDependentConfiguration {
  private static final String UNDEFINED = "Undefined interpreter";
  private static final String INTERPRETER = "Interpreter: ";

  private String myInterpreterId;

  @Override
  @Attribute(value = "interpreter_id")
  @Nullable
  public String getInterpreterId() {
    return myInterpreterId;
  }

  public void setInterpreterId(@NotNull String interpreterId) {
    myInterpreterId = interpreterId;
  }

  @NotNull
  public String getPresentableName(@Nullable Project project) {
    PhpInterpretersManagerImpl manager = PhpInterpretersManagerImpl.getInstance(project);
    // The name is looked up from the stored id on every call, so a renamed interpreter shows its
    // current name.
    String interpreterName = manager.findInterpreterName(getInterpreterId());
    return getDefaultName(interpreterName);
  }

  @NotNull
  public String getId() {
    String interpreterId = getInterpreterId();
    return StringUtil.isEmpty(interpreterId) ? UNDEFINED : interpreterId;
  }

  @NotNull
  public static String getDefaultName(@Nullable String interpreterName) {
    // Example: name "php7" gives "Interpreter: php7", while null or "" gives "Undefined
    // interpreter".
    return StringUtil.isEmpty(interpreterName) ? UNDEFINED : INTERPRETER + interpreterName;
  }

  @Override
  public PhpCSFixerRemoteConfiguration clone() {
    final PhpCSFixerRemoteConfiguration settings = new PhpCSFixerRemoteConfiguration();
    settings.myInterpreterId = myInterpreterId;

    // The id is set first; the inherited overload then works on the same new instance.
    clone(settings);

    return settings;
  }

  /**
   * Both serialize and deserialize return their argument unchanged.
   */
  public String serialize(@Nullable final String s) {
    return s;
  }

  public String deserialize(@Nullable final String s) {
    return s;
  }
}
