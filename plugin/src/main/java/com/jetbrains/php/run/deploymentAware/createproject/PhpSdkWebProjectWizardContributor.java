/*
 * Adds PHP SDK detection to the create-web-project wizard. The path-choosing step is wrapped so
 * that, for a server that needs no transfer, a checkbox can send the wizard to PhpSdkStep. Moving
 * forward from that step runs an SDK analysis script through the server URL and stores the
 * version, include paths or error in the model's user data under PhpSdkStep keys. After the
 * project is created, the stored include path is written into its PHP configuration.
 */
package com.jetbrains.php.run.deploymentAware.createproject;

import com.intellij.ide.wizard.AbstractWizardStepEx;
import com.intellij.ide.wizard.CommitStepException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Pair;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.PhpSdkConfig;
import com.jetbrains.php.config.sdk.PhpConfigScript;
import com.jetbrains.php.config.sdk.PhpLocalScriptRunner;
import com.jetbrains.php.run.deploymentAware.PhpRemoteScriptRunner;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.actions.createproject.BaseStep;
import com.jetbrains.plugins.webDeployment.actions.createproject.ChooseWebPathStep;
import com.jetbrains.plugins.webDeployment.actions.createproject.CreateProjectModel;
import com.jetbrains.plugins.webDeployment.actions.createproject.CreateWebProjectWizardContributor;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpSdkWebProjectWizardContributor implements CreateWebProjectWizardContributor {
  /**
   * One PhpSdkStep is appended, built on the same model, so it sees the user data the wrapped path
   * step writes.
   */
  public Collection<? extends AbstractWizardStepEx> createStepsToAppend(CreateProjectModel model) {
    return Collections.singletonList(new PhpSdkStep(model));
  }

  @NotNull
  public AbstractWizardStepEx decorateStep(final AbstractWizardStepEx step, final CreateProjectModel model) {
    // Only the path step is wrapped; any other step is returned unchanged.
    if (step instanceof ChooseWebPathStep) {
      final BaseStep o = new BaseStep(step.getTitle(), model) {
        final JCheckBox myReviewPhpSdkCheckbox = new JCheckBox(PhpBundle.message("review.php.sdk.settings"));

        {
          // A zero left margin lines the checkbox up with the left edge of the extension panel.
          final Insets margin = myReviewPhpSdkCheckbox.getMargin();
          margin.left = 0;
          myReviewPhpSdkCheckbox.setMargin(margin);
          myReviewPhpSdkCheckbox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
              // Toggling the checkbox changes the next step id, so listeners are told to re-read
              // navigation.
              fireStateChanged();
            }
          });
          ((ChooseWebPathStep)step).getExtensionPanel().add(myReviewPhpSdkCheckbox, BorderLayout.WEST);
          // The wizard listens to the wrapper, not the inner step, so the inner step's events are
          // forwarded.
          step.addStepListener(new AbstractWizardStepEx.Listener() {
            public void doNextAction() {
              fireGoNext();
            }

            public void stateChanged() {
              fireStateChanged();
            }
          });
        }

        @NotNull
        public Object getStepId() {
          return step.getStepId();
        }

        public Object getNextStepId() {
          // A hidden checkbox counts as unchecked, so a server that needs transfer never leads to
          // PhpSdkStep, even if the box was ticked earlier.
          return myReviewPhpSdkCheckbox.isVisible() && myReviewPhpSdkCheckbox.isSelected() ? PhpSdkStep.ID : step.getNextStepId();
        }

        public Object getPreviousStepId() {
          return step.getPreviousStepId();
        }

        public boolean isComplete() {
          return step.isComplete();
        }

        // The inner step commits first so model.webPath and model.localPath are current before the
        // script uses them.
        public void commit(CommitType commitType) throws CommitStepException {
          step.commit(commitType);
          if (commitType == CommitType.Prev) return;

          // Servers that need transfer get no analysis; applyToNewProject skips them the same way.
          if (model.getServer().needsTransfer()) return;

          // This runs synchronously under a non-cancellable progress dialog parented to this step,
          // so the keys are set before commit returns.
          ProgressManager.getInstance().runProcessWithProgressSynchronously(new Runnable() {
            public void run() {
              try {
                final String scriptFileName = PhpLocalScriptRunner.getRandomScriptFileName();

                // The script URL is the server URL joined with webPath plus the random file name,
                // so the script is reached under the chosen web path.
                final String url = DeploymentPathUtils.joinWebPath(model.getServer().getUrl(),
                                                                 DeploymentPathUtils.join(model.webPath, scriptFileName));
                Pair<String, List<String>> info =
                  PhpRemoteScriptRunner.executeScriptOnLocalServer(PhpConfigScript.ANALYZE_SDK, scriptFileName, model.localPath, url, null);
                PhpSdkConfig sdk = new PhpSdkConfig();
                // info.first holds the version and info.second the include paths.
                sdk.version = info.first;
                sdk.setIncludePaths(info.second);
                model.putUserData(PhpSdkStep.SDK_KEY, sdk);
                model.putUserData(PhpSdkStep.INCLUDE_PATH_KEY, info.second);
                // Clears an error left by an earlier failed attempt.
                model.putUserData(PhpSdkStep.ERROR_KEY, null);
              }
              catch (Exception e) {
                model.putUserData(PhpSdkStep.ERROR_KEY, e.getMessage());
                model.putUserData(PhpSdkStep.SDK_KEY, null);
                // An empty list rather than null keeps the assertion in applyToNewProject true
                // after a failure.
                model.putUserData(PhpSdkStep.INCLUDE_PATH_KEY, Collections.<String>emptyList());
              }
            }
          }, PhpBundle.message("analyzing.php.sdk"), false, null, getComponent());
        }

        public JComponent getPreferredFocusedComponent() {
          return step.getPreferredFocusedComponent();
        }

        public JComponent getInnerComponent() {
          return ((ChooseWebPathStep)step).getInnerComponent();
        }

        public void doInit() {
          ((ChooseWebPathStep)step).doInit();
          // Visibility is recomputed on each init because the chosen server can change on earlier
          // steps.
          myReviewPhpSdkCheckbox.setVisible(!model.getServer().needsTransfer());
        }

        public String getHelpId() {
          return step.getHelpId();
        }

        @NotNull
        @Nls
        protected String getSummaryText() {
          return ((ChooseWebPathStep)step).getSummaryText();
        }
      };
      return o;
    }
    return step;
  }

  public void applyToNewProject(Project newProject, CreateProjectModel model) {
    if (model.getServer().needsTransfer()) return;
    // This is set by a forward commit of the wrapped step whenever the server needs no transfer.
    List<String> includePath = model.getUserData(PhpSdkStep.INCLUDE_PATH_KEY);
    assert includePath != null;
    PhpProjectConfigurationFacade.getInstance(newProject).setIncludePath(includePath);
  }


}
