/*
 * Code Sniffer settings bound to one PHP interpreter by its id, stored under the
 * phpcs_by_interpreter XML tag with the id in the interpreter_id attribute. The id is the only
 * state added to the inherited settings. getId and getPresentableName derive a key and a label
 * from it, and both fall back to a fixed undefined text when it is missing.
 */
package com.jetbrains.php.remote.tools.quality.phpcs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkDependentConfiguration;
import com.jetbrains.php.tools.quality.phpcs.PhpCSConfiguration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Tag("phpcs_by_interpreter")
public class PhpCSRemoteConfiguration extends PhpCSConfiguration implements PhpSdkDependentConfiguration {
  private static final String UNDEFINED = "Undefined interpreter";
  private static final String INTERPRETER = "Interpreter: ";
  /**
   * Null until setInterpreterId, clone or XML loading gives it a value.
   */
  private String myInterpreterId;

  @Override
  @Attribute("interpreter_id")
  @Nullable
  public String getInterpreterId() {
    return myInterpreterId;
  }

  public void setInterpreterId(@NotNull String interpreterId) {
    myInterpreterId = interpreterId;
  }

  @NotNull
  public String getPresentableName(@Nullable Project context) {
    // The id is resolved to an interpreter name in the given project, so the label follows renames
    // while the stored id stays the same.
    return getDefaultName(PhpInterpretersManagerImpl.getInstance(context).findInterpreterName(getInterpreterId()));
  }

  @NotNull
  public String getId() {
    final String interpreterId = getInterpreterId();
    // Null and empty ids both map to the undefined text, so all unbound configurations share one
    // key.
    return StringUtil.isEmpty(interpreterId) ? UNDEFINED : interpreterId;
  }

  @NotNull
  public static String getDefaultName(@Nullable String presentableInterpreterName) {
    // For a name such as php-remote this gives "Interpreter: php-remote"; a null or empty name
    // gives "Undefined interpreter".
    return StringUtil.isEmpty(presentableInterpreterName) ? UNDEFINED : INTERPRETER + presentableInterpreterName;
  }


  @Override
  public PhpCSRemoteConfiguration clone() {
    PhpCSRemoteConfiguration settings = new PhpCSRemoteConfiguration();
    // The id is copied by hand before the clone(settings) overload runs on the new object.
    settings.myInterpreterId = myInterpreterId;
    clone(settings);
    return settings;
  }

  public String serialize(@Nullable String localFile) {
    // Paths pass through unchanged in both directions.
    return localFile;
  }

  public String deserialize(@Nullable String remoteFile) {
    return remoteFile;
  }
}
