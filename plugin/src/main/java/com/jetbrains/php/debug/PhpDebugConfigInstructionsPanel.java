/*
 * Assembles the stacked setup instructions shown for PHP web-page, remote and zero-configuration
 * debugging. Every panel starts with the constructor's two rows: one for installing a debugger
 * extension and one for validating it through the web server action. The static factories then
 * append their own rows, and the remote and zero-configuration variants share
 * createExternalPreConfig. Rows stack top to bottom in the order addInstruction is called, each
 * wrapped in an empty border for spacing. The zero-configuration variant also carries a link that
 * toggles the project's listener for incoming debug connections and relabels itself.
 */
package com.jetbrains.php.debug;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.components.labels.ActionLink;
import com.intellij.util.ui.JBUI;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.debug.listener.PhpDebugExternalConnectionsAccepter;
import com.jetbrains.php.debug.validation.PhpValidateWebServerAction;

import java.awt.Insets;
import java.util.function.Supplier;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpDebugConfigInstructionsPanel extends JPanel {
  /**
   * Bottom spacing of 5, applied to rows added without explicit insets.
   */
  private static final Insets DEFAULT_INSETS = JBUI.insetsBottom(5);

  /**
   * Help topic id opened by the zero-configuration tutorial link.
   */
  public static final String ZERO_CONFIGURATION_TUTORIAL = "php.debugging.zero_configuration";

  private PhpDebugConfigInstructionsPanel(@Nullable Supplier<PhpServer> serverProducer) {
    super(new VerticalFlowLayout(VerticalFlowLayout.TOP, 0, 0));
    // install extension
    PhpDebugConfigInstruction install = new PhpDebugConfigInstruction();
    install.addLabel(PhpBundle.message("PhpDebugConfigurable.zero.configuration.install.debugger.php.instruction"));
    install.addHelpLink(PhpBundle.message("PhpDebugConfigurable.zero.configuration.install.xdebug.php.instruction"),
                        "php.debugging.xdebug.configure");
    install.addLabel(PhpBundle.message("PhpDebugConfigurable.zero.configuration.install.php.instruction"));
    install.addHelpLink(PhpBundle.message("PhpDebugConfigurable.zero.configuration.install.zend.debugger.php.action"),
                        "php.debugging.zend.configure");
    install.addLabel(PhpBundle.message("PhpDebugConfigurable.zero.configuration.install.zend.debugger.php.instruction"));
    addInstruction(install);
    // Validate debugging configuration on php side
    PhpDebugConfigInstruction validation = new PhpDebugConfigInstruction();
    // A null producer gives the action null. Otherwise the action gets a method reference, so the
    // server is not fetched here but each time the action asks for it.
    PhpValidateWebServerAction validateAction = new PhpValidateWebServerAction(serverProducer == null ? null : serverProducer::get);
    validation.addAction(PhpBundle.message("PhpDebugConfigurable.zero.configuration.install.php.validate.action"), validateAction);
    validation.addLabel(PhpBundle.message("PhpDebugConfigurable.zero.configuration.install.php.validate"));
    // The validation row gets a left indent of 10 on top of the usual bottom spacing of 5.
    addInstruction(validation, JBUI.insets(0, 10, 5, 0));
  }

  public static @NotNull PhpDebugConfigInstructionsPanel createWebPageDebugInstructions(@NotNull Supplier<PhpServer> serverProducer) {
    // Web-page order: install, validate, then the listen-for-connections hint.
    final PhpDebugConfigInstructionsPanel instructions = new PhpDebugConfigInstructionsPanel(serverProducer);
    instructions.addInstruction(new PhpDebugConfigInstruction(PhpBundle.message("PhpDebugConfigurable.web.page.listen.for.connections")));
    return instructions;
  }

  public static @NotNull PhpDebugConfigInstructionsPanel createRemoteDebugInstructions(@NotNull Supplier<PhpServer> serverProduce) {
    // Remote debugging shares the external layout; its listening row is plain text, while the
    // zero-configuration one also has a toggle link.
    final PhpDebugConfigInstruction startListening =
      new PhpDebugConfigInstruction(PhpBundle.message("PhpDebugConfigurable.remote.debug.listen.for.connections"));
    return createExternalPreConfig(startListening, serverProduce);
  }

  /** The parent disposable bounds the panel's lifetime; nothing here needs disposing. */
  public static @NotNull PhpDebugConfigInstructionsPanel createWebPageDebugInstructions(@NotNull Supplier<PhpServer> serverProducer,
                                                                                         @NotNull com.intellij.openapi.Disposable parentDisposable) {
    return createWebPageDebugInstructions(serverProducer);
  }

  public static @NotNull PhpDebugConfigInstructionsPanel createRemoteDebugInstructions(@NotNull Supplier<PhpServer> serverProduce,
                                                                                        @NotNull com.intellij.openapi.Disposable parentDisposable) {
    return createRemoteDebugInstructions(serverProduce);
  }

  public static @NotNull PhpDebugConfigInstructionsPanel createZeroConfigurationInstructions(@NotNull Project project) {
    // The listening row pairs a label with a live toggle link built for this project.
    PhpDebugConfigInstruction startListening = new PhpDebugConfigInstruction();
    startListening.addLabel(PhpBundle.message("PhpDebugConfigurable.zero.configuration.listen.for.connections"));
    startListening.addAction(new PhpStartListeningPresentation(project).getActionLink());

    final PhpDebugConfigInstruction tutorial = new PhpDebugConfigInstruction();
    tutorial.addLabel(PhpBundle.message("PhpDebugConfigurable.zero.configuration.tutorial"));
    tutorial.addHelpLink(PhpBundle.message("PhpDebugConfigurable.zero.configuration.tutorial.action"), ZERO_CONFIGURATION_TUTORIAL);

    // No server producer is passed, so the validation action gets null. The tutorial row is
    // appended last, indented 10 on the left and with no bottom spacing.
    final PhpDebugConfigInstructionsPanel instructions = createExternalPreConfig(startListening, null);
    instructions.addInstruction(tutorial, JBUI.insetsLeft(10));
    return instructions;
  }

  private static @NotNull PhpDebugConfigInstructionsPanel createExternalPreConfig(@NotNull PhpDebugConfigInstruction startListening,
                                                                                 @Nullable Supplier<PhpServer> serverProduce) {
    // After the constructor's two rows come the browser toolbar help, the caller's listening row
    // and then the start-session hint. Callers may append more rows afterwards.
    PhpDebugConfigInstructionsPanel instructions = new PhpDebugConfigInstructionsPanel(serverProduce);
    // install extension
    PhpDebugConfigInstruction toolbar = new PhpDebugConfigInstruction();
    toolbar.addLabel(PhpBundle.message("PhpDebugConfigurable.zero.configuration.install.toolbar.instruction.label"));
    toolbar.addHelpLink(PhpBundle.message("PhpDebugConfigurable.zero.configuration.install.toolbar.instruction"),
                        "php.debugging.browser_extensions");
    instructions.addInstruction(toolbar);
    // start listening for connections
    instructions.addInstruction(startListening);
    // start Debug session
    instructions.addInstruction(new PhpDebugConfigInstruction(PhpBundle.message("PhpDebugConfigurable.zero.configuration.start.session")));
    return instructions;
  }

  /**
   * Setting the border replaces any border the row had, and the order of calls decides the
   * vertical order.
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
   * Holds a link whose text and icon mirror whether the project's external connection listener is
   * started.
   */
  private static class PhpStartListeningPresentation {
    private final ActionLink myActionLink;

    PhpStartListeningPresentation(@NotNull Project project) {
      myActionLink = new ActionLink(PhpBundle.message("PhpDebugConfigurable.zero.configuration.listen.for.connections.action"),
                                    new AnAction() {
                                      @Override
                                      public void actionPerformed(@NotNull AnActionEvent e) {
                                        // The project comes from the click event, not from the
                                        // constructor; without one, the click does nothing.
                                        Project project = e.getProject();
                                        if (project == null) return;

                                        // The switch happens first and the refresh second, so the
                                        // link shows the state after the toggle. The link is
                                        // refreshed only here and at construction, so a toggle
                                        // made elsewhere is not shown until the next click.
                                        PhpDebugExternalConnectionsAccepter.getInstance(project).doSwitch();
                                        updatePresentation(project);
                                      }
                                    }
      );
      // Adds a left spacing of 5 and a bottom spacing of 3 around the link inside its row.
      myActionLink.setBorder(new EmptyBorder(JBUI.insets(0, 5, 3, 0)));
      updatePresentation(project);
    }

    public @NotNull ActionLink getActionLink() {
      return myActionLink;
    }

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
