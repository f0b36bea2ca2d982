/*
 * Adds PHP include-path setup to the web project wizard. It appends one extra SDK step and wraps
 * the web path step in a delegating step that adds a "review PHP SDK settings" checkbox. When the
 * user moves forward from that step and the server needs no file transfer, the wrapper computes
 * the server's include path under a progress dialog and stores it in the model. applyToNewProject
 * later writes that stored path into the project configuration, so the commit must run before it.
 */
package com.jetbrains.php.run.deploymentAware.createproject;

import com.intellij.ide.wizard.AbstractWizardStepEx;
import com.intellij.ide.wizard.CommitStepException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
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
   * Fallback margin for when the checkbox reports no margin: 2 pixels on top, bottom and right,
   * with the left at 0 to match the zeroed left inset of the other branch.
   */
  static final Insets DEFAULT_MARGIN = new Insets(2, 0, 2, 2);

  public Collection<? extends AbstractWizardStepEx> createStepsToAppend(final CreateProjectModel model) {
    return Collections.singletonList(new PhpSdkStep(model));
  }

  @Override
  @NotNull
  public AbstractWizardStepEx decorateStep(AbstractWizardStepEx step, final CreateProjectModel model) {
    if (step instanceof ChooseWebPathStep) {
      // Wraps the path step rather than replacing it, so every wizard call below is passed on to
      // the wrapped step except the next-step choice and commit.
      BaseStep wrapper = new BaseStep(step.getTitle(), model) {

        final JCheckBox myReviewPhpSdkCheckbox = new JCheckBox(PhpBundle.message("review.php.sdk.settings"));

        {
          // Uses the checkbox's own insets with only the left inset cleared, so the box sits flush
          // with the extension panel's left edge.
          Insets margin = myReviewPhpSdkCheckbox.getMargin();
          if (margin != null) {
            margin.left = 0;
          }
          else {
            margin = DEFAULT_MARGIN;
          }
          myReviewPhpSdkCheckbox.setMargin(margin);
          // Toggling the box fires a state change, so the wizard asks getNextStepId again and
          // picks up the new route.
          myReviewPhpSdkCheckbox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              fireStateChanged();
            }
          });
          ((ChooseWebPathStep)step).getExtensionPanel().add(myReviewPhpSdkCheckbox, BorderLayout.WEST);
          // forward events of the wrapped step
          step.addStepListener(new AbstractWizardStepEx.Listener() {
            @Override
            public void stateChanged() {
              fireStateChanged();
            }

            @Override
            public void doNextAction() {
              fireGoNext();
            }
          });
        }

        @Override
        @NotNull
        public Object getStepId() {
          // Reports the wrapped step's id, so navigation that points at the path step lands on
          // this wrapper.
          return step.getStepId();
        }

        @Override
        public Object getNextStepId() {
          // Requires visibility as well as selection: doInit hides the box for servers that need
          // transfer, so a box left checked there cannot route to the SDK step.
          if (myReviewPhpSdkCheckbox.isVisible() && myReviewPhpSdkCheckbox.isSelected()) {
            return PhpSdkStep.ID;
          }
          return step.getNextStepId();
        }

        @Override
        public Object getPreviousStepId() {
          return step.getPreviousStepId();
        }

        @Override
        public boolean isComplete() {
          return step.isComplete();
        }

        @Override
        public void commit(final CommitType commitType) throws CommitStepException {
          step.commit(commitType);
          // Skipped when going back and for servers that need transfer. The work runs
          // synchronously with cancel disabled, so the include path is stored before the wizard
          // moves on.
          if (commitType != CommitType.Prev && !model.getServer().needsTransfer()) {
            ProgressManager
              .getInstance()
              .runProcessWithProgressSynchronously(new Runnable() {
                @Override
                public void run() {
                  // Stored under INCLUDE_PATH_KEY, which applyToNewProject reads back.
                  model.setUserData(PhpSdkStep.INCLUDE_PATH_KEY, PhpPathsHelper.getIncludePathForServer(model.getServer()));
                }
              }, PhpBundle.message("analyzing.php.sdk"), false, null, getComponent());
          }
        }

        @Override
        public JComponent getPreferredFocusedComponent() {
          return step.getPreferredFocusedComponent();
        }

        @Override
        public JComponent getInnerComponent() {
          return ((ChooseWebPathStep)step).getInnerComponent();
        }

        @Override
        public void doInit() {
          ((ChooseWebPathStep)step).doInit();
          // Re-evaluated on every init, so the box follows server changes made since the step was
          // last shown.
          myReviewPhpSdkCheckbox.setVisible(!model.getServer().needsTransfer());
        }

        @Override
        public String getHelpId() {
          return step.getHelpId();
        }

        @Nls
        @NotNull
        @Override
        protected String getSummaryText() {
          return ((ChooseWebPathStep)step).getSummaryText();
        }
      };
      return wrapper;
    }

    return step;
  }

  public void applyToNewProject(Project project, CreateProjectModel model) {
    // Uses the same condition as the commit, so the key is read only in the case where the commit
    // stored it.
    if (!model.getServer().needsTransfer()) {
      final List<String> includePath = (List<String>)model.getUserData(PhpSdkStep.INCLUDE_PATH_KEY);
      // Holds only if the path step was committed with a forward commit type while the same
      // non-transfer server was selected.
      assert includePath != null;
      PhpProjectConfigurationFacade.getInstance(project).setIncludePath(includePath);
    }
  }
}
