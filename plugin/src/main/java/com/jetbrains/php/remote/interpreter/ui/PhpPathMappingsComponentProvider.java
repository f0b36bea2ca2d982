/*
 * Supplies the project configuration component that shows the path mappings for the current PHP
 * remote interpreter. The component wraps a RemoteMappingsField. onInterpreterChange stores the
 * SDK data and points the field at the interpreter. A message bus subscription repeats that step
 * with the stored data whenever the interpreter configuration changes. In the default project the
 * field is shown disabled with a tooltip, and interpreter changes are ignored.
 */
package com.jetbrains.php.remote.interpreter.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.remote.PhpRemoteSdkBundle;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;
import com.jetbrains.plugins.remotesdk.ui.RemoteMappingsField;

import org.jetbrains.annotations.NotNull;

public class PhpPathMappingsComponentProvider extends PhpProjectConfigComponentProvider {
  private static final Logger LOG = Logger.getInstance(PhpPathMappingsComponentProvider.class);

  @NotNull
  @Override
  public PhpPathMappingsComponent create(@NotNull Project project, @NotNull Disposable parent) {
    return new PhpPathMappingsComponent(project, parent);
  }

  private static class PhpPathMappingsComponent extends PhpProjectConfigComponent {
    private final Project myProject;
    private PhpRemoteSdkAdditionalData mySdkData;
    private final RemoteMappingsField myMappingsField;

    PhpPathMappingsComponent(@NotNull Project project, @NotNull Disposable parent) {
      myProject = project;
      myMappingsField = new RemoteMappingsField(project, "php",
                                                url -> {
                                                  if (StringUtil.isNotEmpty(url)) {
                                                    Messages.showMessageDialog(myProject, url, "Can not Evaluate Path Mappings",
                                                                               Messages.getErrorIcon());
                                                    LOG.debug("Can not evaluate path mappings due to: " + url);
                                                  }
                                                }, parent);
      if (project.isDefault()) {
        String text = PhpRemoteSdkBundle.message("PhpProjectConfigurable.path.mappings.default.project.error.tooltip");
        // The default project gets no subscription, because mappings cannot be evaluated there.
        myMappingsField.clearAndShowDisabled(text, null);
      }
      else if (myProject.isInitialized()) {
        // The subscription is made only for an initialized, non-default project. The connection is
        // tied to parent, so it ends when parent is disposed.
        myProject.getMessageBus().connect(parent).subscribe(PhpRemoteInterpreterConfigurationForm.PhpRemoteInterpreterChangedListener.TOPIC, new PhpRemoteInterpreterConfigurationForm.PhpRemoteInterpreterChangedListener() {
          @Override
          public void configChanged() {
            // Replays the last interpreter seen by onInterpreterChange. Before the first such call
            // no data is stored, so only a warning is logged.
            if (mySdkData != null && !StringUtil.isEmpty(mySdkData.getInterpreterId())) {
              onInterpreterChange(mySdkData.getInterpreterId(), mySdkData);
            }
            else {
              LOG.warn("Can not update path mappings presentation, because interpreter is not configured");
            }
          }
        });
      }
      init(myMappingsField.getField(), PhpRemoteSdkBundle.message("PhpProjectConfigurable.path.mappings"));
    }

    @Override
    public boolean isAvailable(@NotNull PhpRemoteSdkAdditionalData data) {
      // Path mappings are offered for every interpreter.
      return true;
    }

    @Override
    public void onInterpreterChange(@NotNull String interpreterId, @NotNull PhpRemoteSdkAdditionalData data) {
      if (!myProject.isDefault()) {
        // Storing the data here is what lets configChanged refresh the field later.
        mySdkData = data;
        myMappingsField.updateServerId(interpreterId, data);
      }
      else {
        LOG.debug("Path mappings are not available in default project settings");
      }
    }
  }
}
