/*
 * Builds a vertical panel of numbered-style setup rows that guide a user through configuring PHP
 * debugging. The private constructor always adds the same two leading rows: one linking to the
 * Xdebug and Zend Debugger install guides, and one offering a web-server validation action. Each
 * public factory then appends its own rows in display order. The remote and zero-configuration
 * variants share those trailing rows through createExternalPreConfig. The nested presentation
 * class keeps a start/stop listening link in step with the project's external connection listener.
 */
package com.jetbrains.php.debug;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.components.labels.ActionLink;
import com.intellij.util.Producer;
import com.intellij.util.ui.JBUI;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.debug.listener.PhpDebugExternalConnectionsAccepter;
import com.jetbrains.php.debug.validation.PhpValidateWebServerAction;

import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDebugConfigInstructionsPanel extends JPanel {
  /**
   * Default spacing is a 5-pixel gap below each row; only rows added with explicit insets differ.
   */
  private static final Insets DEFAULT_INSETS = JBUI.insetsBottom(5);
  private static final String XDEBUG_INSTALLATION = "https://docs.example/display/PhpStorm/Xdebug+Installation+Guide";
  private static final String ZEND_DEBUG_INSTALL = "https://docs.example/display/PhpStorm/Zend+Debugger+Installation+Guide";
  private static final String BROWSER_TOOLBAR = "https://docs.example/display/PhpStorm/Browser+Debugging+Extensions";
  public static final String ZERO_CONFIGURATION_TUTORIAL = "https://docs.example/display/PhpStorm/Zero-configuration+Web+Application+Debugging+with+Xdebug+and+PhpStorm";

  /**
   * VerticalFlowLayout(0, 0) stacks rows top to bottom with no gaps of its own, so all spacing
   * comes from each row's empty border set in addInstruction.
   */
  private PhpDebugConfigInstructionsPanel(@Nullable Producer<PhpServer> serverProducer) {
    super(new VerticalFlowLayout(0, 0));
    final PhpDebugConfigInstruction install = new PhpDebugConfigInstruction();
    install.addLabel(PhpBundle.message("PhpDebugConfigurable.zero.configuration.install.debugger.php.instruction"));
    install.addHyperlink(PhpBundle.message("PhpDebugConfigurable.zero.configuration.install.xdebug.php.instruction"), XDEBUG_INSTALLATION);
    install.addLabel(PhpBundle.message("PhpDebugConfigurable.zero.configuration.install.php.instruction"));
    install.addHyperlink(PhpBundle.message("PhpDebugConfigurable.zero.configuration.install.zend.debugger.php.instruction"), ZEND_DEBUG_INSTALL);
    addInstruction(install);

    final PhpDebugConfigInstruction validation = new PhpDebugConfigInstruction();
    // The action receives the producer itself rather than a server. It is null when the panel is
    // built for zero-configuration.
    final PhpValidateWebServerAction validateAction = new PhpValidateWebServerAction(serverProducer);
    validation.addAction(PhpBundle.message("PhpDebugConfigurable.zero.configuration.install.php.validate.action"), validateAction);
    validation.addLabel(PhpBundle.message("PhpDebugConfigurable.zero.configuration.install.php.validate"));
    // The validation row gets a 10-pixel left indent plus the usual 5-pixel bottom gap, so it sits
    // visually under the install row.
    addInstruction(validation, JBUI.insets(0, 10, 5, 0));
  }


  /**
   * Resulting rows: install, validation, then one plain listen-for-connections text row. There are
   * no toolbar or start-session rows.
   */
  @NotNull
  public static PhpDebugConfigInstructionsPanel createWebPageDebugInstructions(@NotNull Producer<PhpServer> serverProducer) {
    final PhpDebugConfigInstructionsPanel instructions = new PhpDebugConfigInstructionsPanel(serverProducer);
    instructions.addInstruction(new PhpDebugConfigInstruction(PhpBundle.message("PhpDebugConfigurable.web.page.listen.for.connections")));
    return instructions;
  }

  @NotNull
  public static PhpDebugConfigInstructionsPanel createRemoteDebugInstructions(@NotNull Producer<PhpServer> serverProduce) {
    final PhpDebugConfigInstruction startListening = new PhpDebugConfigInstruction(PhpBundle.message("PhpDebugConfigurable.remote.debug.listen.for.connections"));
    return createExternalPreConfig(startListening, serverProduce);
  }

  @NotNull
  public static PhpDebugConfigInstructionsPanel createZeroConfigurationInstructions(@NotNull Project project) {
    final PhpDebugConfigInstruction startListening = new PhpDebugConfigInstruction();
    startListening.addLabel(PhpBundle.message("PhpDebugConfigurable.zero.configuration.listen.for.connections"));
    startListening.addAction(new PhpStartListeningPresentation(project).getActionLink());
    final PhpDebugConfigInstruction tutorial = new PhpDebugConfigInstruction();
    tutorial.addHyperlink(PhpBundle.message("PhpDebugConfigurable.zero.configuration.tutorial"), ZERO_CONFIGURATION_TUTORIAL);
    final PhpDebugConfigInstructionsPanel instructions = createExternalPreConfig(startListening, null);
    instructions.addInstruction(tutorial, JBUI.insetsLeft(10));
    return instructions;
  }

  @NotNull
  private static PhpDebugConfigInstructionsPanel createExternalPreConfig(@NotNull PhpDebugConfigInstruction startListening, @Nullable Producer<PhpServer> serverProduce) {
    final PhpDebugConfigInstructionsPanel instructions = new PhpDebugConfigInstructionsPanel(serverProduce);
    final PhpDebugConfigInstruction toolbar = new PhpDebugConfigInstruction();
    toolbar.addLabel(PhpBundle.message("PhpDebugConfigurable.zero.configuration.install.toolbar.instruction.label"));
    toolbar.addHyperlink(PhpBundle.message("PhpDebugConfigurable.zero.configuration.install.toolbar.instruction"), BROWSER_TOOLBAR);
    instructions.addInstruction(toolbar);
    instructions.addInstruction(startListening);
    instructions.addInstruction(new PhpDebugConfigInstruction(PhpBundle.message("PhpDebugConfigurable.zero.configuration.start.session")));
    return instructions;
  }

  /**
   * The empty border replaces any border the row already had; it is how per-row spacing is
   * applied.
   */
  private void addInstruction(@NotNull PhpDebugConfigInstruction instruction, @NotNull Insets insets) {
    instruction.setBorder(IdeBorderFactory.createEmptyBorder(insets));
    add(instruction);
  }

  private void addInstruction(@NotNull PhpDebugConfigInstruction instruction) {
    instruction.setBorder(IdeBorderFactory.createEmptyBorder(DEFAULT_INSETS));
    add(instruction);
  }

  /**
   * Owns a single action link whose text and icon reflect whether the project's external
   * connection listener is started.
   */
  private static class PhpStartListeningPresentation {
    private final ActionLink myActionLink;

    public PhpStartListeningPresentation(@NotNull Project project) {
      myActionLink = new ActionLink(PhpBundle.message("PhpDebugConfigurable.zero.configuration.listen.for.connections.action"), new AnAction() {
        @Override
        public void actionPerformed(AnActionEvent e) {
          // Uses the event's project, not the constructor's, and does nothing when the event
          // carries no project.
          final Project project = e.getProject();
          if (project == null) {
            return;
          }

          // doSwitch toggles listening, then updatePresentation reads isStarted again, so the link
          // shows the state after the switch.
          PhpDebugExternalConnectionsAccepter.getInstance(project).doSwitch();
          updatePresentation(project);
        }
      });
      myActionLink.setBorder(new EmptyBorder(JBUI.insets(0, 5, 3, 0)));
      // Called once at construction so the link shows the current listening state as soon as the
      // panel appears.
      updatePresentation(project);
    }

    @NotNull
    public ActionLink getActionLink() {
      return myActionLink;
    }

    /**
     * If listening is started, the link shows the stop text with the ON icon; otherwise it shows
     * the listen text with the OFF icon.
     */
    private void updatePresentation(@NotNull Project project) {
      if (PhpDebugExternalConnectionsAccepter.getInstance(project).isStarted()) {
        myActionLink.setText(PhpBundle.message("PhpDebugConfigurable.zero.configuration.stop.listen.for.connections.action"));
        myActionLink.setIcon(PhpIcons.LISTEN_DEBUG_ON);
      }
      else {
        myActionLink.setIcon(PhpIcons.LISTEN_DEBUG_OFF);
        myActionLink.setText(PhpBundle.message("PhpDebugConfigurable.zero.configuration.listen.for.connections.action"));
      }
    }
  }
}
