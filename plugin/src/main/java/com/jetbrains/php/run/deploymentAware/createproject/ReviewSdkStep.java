/*
 * Wraps a web-path wizard step and adds a checkbox that, when ticked, sends the wizard to the PHP
 * SDK step instead of the wrapped step's own next step. Step identity, navigation, completeness,
 * focus, help and summary are delegated to the wrapped step, which is cast to ChooseWebPathStep
 * wherever its panels or init are needed. On a forward commit for a server that needs no transfer,
 * it runs an SDK analysis script through the server URL and stores the version, include paths or
 * error message in the model for the SDK step.
 */
package com.jetbrains.php.run.deploymentAware.createproject;

import com.intellij.ide.wizard.AbstractWizardStepEx;
import com.intellij.ide.wizard.CommitStepException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Pair;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpSdkConfig;
import com.jetbrains.php.config.sdk.PhpConfigScript;
import com.jetbrains.php.config.sdk.PhpLocalScriptRunner;
import com.jetbrains.php.run.deploymentAware.PhpRemoteScriptRunner;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.actions.createproject.BaseStep;
import com.jetbrains.plugins.webDeployment.actions.createproject.ChooseWebPathStep;
import com.jetbrains.plugins.webDeployment.actions.createproject.CreateProjectModel;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

class ReviewSdkStep extends BaseStep {
  final JCheckBox myReviewPhpSdkCheckbox = new JCheckBox(PhpBundle.message("review.php.sdk.settings"));

  final AbstractWizardStepEx step;
  final CreateProjectModel  model;
  final PhpSdkWebProjectWizardContributor contributor;

  ReviewSdkStep(PhpSdkWebProjectWizardContributor contributor, String name, CreateProjectModel projectModel, AbstractWizardStepEx step, CreateProjectModel model) {
    super(name, projectModel);
    this.contributor = contributor;
    this.step = step;
    this.model = model;
    // The Insets returned by getMargin is changed in place and then set back, so only the left
    // margin becomes zero.
    Insets margin = myReviewPhpSdkCheckbox.getMargin();

    margin.left = 0;
    myReviewPhpSdkCheckbox.setMargin(margin);
    myReviewPhpSdkCheckbox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        fireStateChanged();
      }
    });
    ((ChooseWebPathStep)step).getExtensionPanel().add(myReviewPhpSdkCheckbox, BorderLayout.WEST);
    // Re-fires the wrapped step's next-action and state-change events as this step's own, so
    // listeners on this wrapper see updates coming from the wrapped UI.
    step.addStepListener(new AbstractWizardStepEx.Listener() {
      @Override
      public void doNextAction() {
        fireGoNext();
      }

      @Override
      public void stateChanged() {
        fireStateChanged();
      }
    });
  }

  @Override
  @NotNull
  public Object getStepId() {
    return step.getStepId();
  }

  @Override
  public Object getNextStepId() {
    // The checkbox is hidden in doInit for servers that need transfer, so a selection left over
    // from before never diverts the wizard there.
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
  public void commit(CommitType commitType) throws CommitStepException {
    // The wrapped step commits first; after that, going back or using a server that needs transfer
    // skips the analysis entirely.
    step.commit(commitType);
    if (commitType == CommitType.Prev || model.getServer().needsTransfer()) {
      return;
    }
    // The run is synchronous and not cancellable (the false argument), so commit returns only
    // after one of the two branches has written all three model keys.
    ProgressManager.getInstance().runProcessWithProgressSynchronously(new Runnable() {
      @Override
      public void run() {
        try {
          final String scriptFileName = PhpLocalScriptRunner.getRandomScriptFileName();
          // The URL is the server URL joined with webPath and then the random script name, so the
          // script is reached under the chosen web path.
          final String url = DeploymentPathUtils.joinWebPath(model.getServer().getUrl(), DeploymentPathUtils.join(model.webPath, scriptFileName));
          final Pair<String,List<String>> info = PhpRemoteScriptRunner.executeScriptOnLocalServer(PhpConfigScript.ANALYZE_SDK, scriptFileName, model.localPath, url, null);
          final PhpSdkConfig sdk = new PhpSdkConfig();
          sdk.version = info.first;
          sdk.setIncludePaths(info.second);

          model.putUserData(PhpSdkStep.SDK_KEY, sdk);
          model.putUserData(PhpSdkStep.INCLUDE_PATH_KEY, info.second);
          // A successful run clears any error stored by an earlier failed commit.
          model.putUserData(PhpSdkStep.ERROR_KEY, null);
        } catch (Exception e) {
          // On failure the SDK is nulled and the include paths are set to an empty list rather
          // than null, so readers of these keys get a consistent result.
          model.putUserData(PhpSdkStep.ERROR_KEY, e.getMessage());
          model.putUserData(PhpSdkStep.SDK_KEY, null);
          model.putUserData(PhpSdkStep.INCLUDE_PATH_KEY, Collections.<String>emptyList());
        }
      }
    }, PhpBundle.message("analyzing.php.sdk"), false, null, getComponent());
  }

  @Override
  public JComponent getPreferredFocusedComponent() {
    return step.getPreferredFocusedComponent();
  }

  public JComponent getInnerComponent() {
    return ((ChooseWebPathStep)step).getInnerComponent();
  }

  public void doInit() {
    ((ChooseWebPathStep)step).doInit();
    // Visibility is recomputed on each init because the server, and whether it needs transfer, can
    // change between visits.
    myReviewPhpSdkCheckbox.setVisible(!model.getServer().needsTransfer());
  }

  @Override
  public String getHelpId() {
    return step.getHelpId();
  }

  @Nls
  @NotNull
  protected String getSummaryText() {
    return ((ChooseWebPathStep)step).getSummaryText();
  }

}
