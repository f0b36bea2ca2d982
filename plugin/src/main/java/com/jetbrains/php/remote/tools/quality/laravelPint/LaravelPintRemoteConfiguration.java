/*
 * Laravel Pint settings tied to one PHP interpreter, stored by interpreter id and saved as XML
 * under a by-interpreter tag, with the id as an attribute. The display name and the id both have
 * two special cases. A configuration created for the default interpreter gets a fixed label and
 * key. An empty interpreter id falls back to the undefined-interpreter label. Cloning copies the
 * id, then lets the base class copy its own settings.
 */
package com.jetbrains.php.remote.tools.quality.laravelPint;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkDependentConfiguration;
import com.jetbrains.php.remote.PhpRemoteSdkBundle;
import com.jetbrains.php.tools.quality.laravelPint.LaravelPintConfiguration;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This tag string is the one the provider's canLoad accepts, so saved entries of this tag are read
 * back as this class.
 */
@Tag("laravel_pint_by_interpreter")
public class LaravelPintRemoteConfiguration extends LaravelPintConfiguration implements PhpSdkDependentConfiguration {
  private String myInterpreterId;

  @Override
  @Attribute("interpreter_id")
  public @Nullable @NlsSafe String getInterpreterId() {
    return myInterpreterId;
  }

  public void setInterpreterId(@NotNull String interpreterId) {
    myInterpreterId = interpreterId;
  }

  /**
   * A default-interpreter configuration gets the fixed label without any lookup. Otherwise the
   * interpreter name is looked up by id, and a null or empty name becomes the
   * undefined-interpreter label through getDefaultName.
   */
  public @NlsContexts.Label @NotNull String getPresentableName(@Nullable Project project) {
    if (isCreatedAsDefaultInterpreterConfiguration()) {
      return PhpBundle.message("quality.tools.label.by.default.project.interpreter");
    }
    PhpInterpretersManagerImpl manager = PhpInterpretersManagerImpl.getInstance(project);
    return getDefaultName(manager.findInterpreterName(getInterpreterId()));
  }

  /**
   * Returns "DEFAULT_INTERPRETER" for default-interpreter configurations. Otherwise it returns the
   * raw interpreter id, or the undefined-interpreter label text when the id is null or empty.
   */
  public @NotNull String getId() {
    if (isCreatedAsDefaultInterpreterConfiguration()) {
      return "DEFAULT_INTERPRETER";
    }
    String sdkId = getInterpreterId();
    return StringUtil.isEmpty(sdkId) ? PhpRemoteSdkBundle.message("label.undefined.interpreter") : sdkId;
  }

  public static @NotNull @Nls String getDefaultName(@Nls @Nullable String interpreterName) {
    return StringUtil.isEmpty(interpreterName) ? PhpRemoteSdkBundle.message("label.undefined.interpreter") : interpreterName;
  }

  @Override
  public LaravelPintRemoteConfiguration clone() {
    // The id is set directly on the new object, and then clone(remoteSettings) copies the
    // inherited settings into it.
    LaravelPintRemoteConfiguration remoteSettings = new LaravelPintRemoteConfiguration();
    remoteSettings.myInterpreterId = myInterpreterId;
    clone(remoteSettings);
    return remoteSettings;
  }

  /**
   * Paths are returned unchanged in both directions, with no project-relative conversion.
   */
  public String serialize(@Nullable String projectChildPath) {
    return projectChildPath;
  }

  public String deserialize(@Nullable String projectChildPath) {
    return projectChildPath;
  }
}
