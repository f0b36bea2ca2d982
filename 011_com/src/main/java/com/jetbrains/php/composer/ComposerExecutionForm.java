/*
 * Lets the user pick how Composer is run: one radio button per execution provider, with a card
 * panel that shows the chosen provider's settings form. The selected button decides which form
 * isModified, apply, getExecution and validate delegate to, while reset selects the button whose
 * form accepts a stored execution. Registered listeners run on a pooled-thread alarm 500 ms after
 * addDataListener and then re-arm themselves, so they repeat until the listener list is empty or
 * the form is disposed. A form built with isVisible false stays hidden and has no alarm and no
 * providers, and the methods that check isVisible do nothing.
 */
package com.jetbrains.php.composer;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.components.JBRadioButton;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.Alarm;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.composer.execution.ComposerExecution;
import com.jetbrains.php.composer.execution.ComposerExecutionProvider;
import com.jetbrains.php.composer.execution.UnknownComposerExecution;
import com.jetbrains.php.composer.execution.phar.ComposerPharForm;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerExecutionForm implements Disposable {
  /**
   * Delay before each run of the data listeners; also the interval between later runs, because
   * each run schedules the next one.
   */
  public static final int VALIDATION_DELAY_MILLIS = 500;
  private final JPanel myMainPanel;
  private final JPanel myRadioButtonPanel;
  private final JPanel mySettingsPanel;
  private final boolean isVisible;
  private final boolean isShowDownloadOption;
  /**
   * Keyed by radio button so the selected button leads straight to its provider form; each
   * button's text is also the name of that form's card in mySettingsPanel.
   */
  private final Map<JBRadioButton, ComposerExecutionProvider.Form> myFormMap = new HashMap<>();
  /**
   * Null on a hidden form; otherwise its parent disposable is this form, so disposing the form
   * cancels it.
   */
  private final Alarm myValidationAlarm;
  /**
   * Concurrent because the alarm's pooled thread iterates it while addDataListener and dispose may
   * change it from another thread.
   */
  private final List<Runnable> myListeners = ContainerUtil.createConcurrentList(new ArrayList<>());

  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }

  public ComposerExecutionForm(@NotNull Project project, @Nullable Runnable validationListener, boolean isVisible,
                               boolean isShowDownloadOption, boolean isProjectGenerator, @NotNull Disposable disposable) {
    this.isVisible = isVisible;
    this.isShowDownloadOption = isShowDownloadOption;
    // layout: radio buttons on top, provider settings below, vertical spacer at the bottom
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
    Spacer spacer1 = new Spacer();
    myMainPanel.add(spacer1, new GridConstraints(2, 0, 1, 1, 0, 2, 1, 4, null, null, null, 0, false));
    myRadioButtonPanel = new JPanel();
    myRadioButtonPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
    myMainPanel.add(myRadioButtonPanel, new GridConstraints(0, 0, 1, 2, 0, 3, 3, 3, null, null, null, 0, false));
    mySettingsPanel = new JPanel();
    mySettingsPanel.setLayout(new CardLayout(0, 0));
    myMainPanel.add(mySettingsPanel, new GridConstraints(1, 0, 1, 2, 0, 3, 3, 3, null, null, null, 0, false));
    // A hidden form returns before registering with the disposer and before adding providers, so
    // myFormMap stays empty and myValidationAlarm stays null.
    if (!isVisible) {
      myMainPanel.setVisible(false);
      myValidationAlarm = null;
      return;
    }
    // Ties this form's dispose, which clears listeners and cancels the alarm, to the lifetime of
    // the caller's disposable.
    Disposer.register(disposable, this);
    myValidationAlarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, this);
    // Replaces the plain CardLayout set above so the settings panel takes the size of the shown
    // card rather than of the largest one.
    mySettingsPanel.setLayout(new ResizingCardLayout());
    List<ComposerExecutionProvider> uiProviderList = ComposerExecutionProvider.getProviders();
    final ButtonGroup buttonGroup = new ButtonGroup();
    for (ComposerExecutionProvider provider : uiProviderList) {
      // Project generators leave out this provider, which is matched by its simple class name
      // string.
      if (isProjectGenerator && "ComposerRemoteInterpreterExecutionProvider".equals(provider.getClass().getSimpleName())) {
        continue;
      }
      final String name = provider.getPresentableName();
      JBRadioButton typeButton = new JBRadioButton(name);
      buttonGroup.add(typeButton);
      myRadioButtonPanel.add(typeButton);
      ComposerExecutionProvider.Form form = provider.createForm(project, disposable);
      myFormMap.put(typeButton, form);
      JComponent formComponent = form.getComponent();
      // The card is named after the provider's presentable name; the button's action and reset
      // both show cards by that same string.
      mySettingsPanel.add(formComponent, name);
      //noinspection Convert2Lambda
      typeButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          CardLayout layout = (CardLayout)(mySettingsPanel.getLayout());
          layout.show(mySettingsPanel, name);
        }
      });
      // Without the download option, phar forms hide their download control.
      if (!isShowDownloadOption && form instanceof ComposerPharForm) {
        ((ComposerPharForm)form).hideDownload();
      }
    }
    if (validationListener != null) {
      addDataListener(validationListener);
    }
  }

  /**
   * CardLayout that counts only visible children when sizing. CardLayout keeps just the shown card
   * visible, so with cards of 300x120 and 200x40, the second one shown, zero insets and zero gaps,
   * the preferred size is 200x40 instead of 300x120.
   */
  @SuppressWarnings("MethodDoesntCallSuperMethod")
  private static final class ResizingCardLayout extends CardLayout {
    /**
     * Returns the preferred dimensions for this layout given the components
     * in the specified target container.
     *
     * @param target the container which needs to be laid out
     * @see Container
     * @see #minimumLayoutSize
     */
    @Override
    public Dimension preferredLayoutSize(Container target) {
      // Holds the AWT tree lock, as layout managers do, so the child list cannot change while it
      // is measured.
      synchronized (target.getTreeLock()) {
        Insets insets = target.getInsets();
        int ncomponents = target.getComponentCount();
        int w = 0;
        int h = 0;
        for (int i = 0; i < ncomponents; i++) {
          Component comp = target.getComponent(i);
          if (comp.isVisible()) {
            Dimension d = comp.getPreferredSize();
            if (d.width > w) {
              w = d.width;
            }
            if (d.height > h) {
              h = d.height;
            }
          }
        }
        // The gaps are added on both sides, so the gap is counted twice in each dimension.
        return new Dimension(insets.left + insets.right + w + getHgap() * 2,
                             insets.top + insets.bottom + h + getVgap() * 2);
      }
    }

    /**
     * Returns the minimum dimensions needed to layout the components
     * contained in the specified target container.
     *
     * @param target the container which needs to be laid out
     * @see #preferredLayoutSize
     */
    @Override
    public Dimension minimumLayoutSize(Container target) {
      // Same rule as preferredLayoutSize, but with each visible child's minimum size.
      synchronized (target.getTreeLock()) {
        Insets insets = target.getInsets();
        int ncomponents = target.getComponentCount();
        int w = 0;
        int h = 0;
        for (int i = 0; i < ncomponents; i++) {
          Component comp = target.getComponent(i);
          if (comp.isVisible()) {
            Dimension d = comp.getMinimumSize();
            if (d.width > w) {
              w = d.width;
            }
            if (d.height > h) {
              h = d.height;
            }
          }
        }
        return new Dimension(insets.left + insets.right + w + getHgap() * 2,
                             insets.top + insets.bottom + h + getVgap() * 2);
      }
    }
  }

  /**
   * Keeps at most one pending validation request: it cancels any queued one and, when listeners
   * exist, schedules a run of all of them after VALIDATION_DELAY_MILLIS. Each run schedules the
   * next, so the listeners poll every 500 ms on a pooled thread.
   */
  private void initValidation() {
    if (!isVisible) {
      return;
    }
    // Cancelling first means repeated addDataListener calls leave one pending request, not one per
    // call.
    myValidationAlarm.cancelAllRequests();
    if (myListeners.isEmpty()) {
      return;
    }
    Runnable validateRequest = () -> {
      // Checked again at run time because dispose may have cleared the list after the request was
      // queued; returning here ends the polling.
      if (myListeners.isEmpty()) {
        return;
      }
      for (Runnable listener : myListeners) {
        listener.run();
      }
      // Re-arms the alarm, so the listeners run again after another delay.
      initValidation();
    };
    myValidationAlarm.addRequest(validateRequest, VALIDATION_DELAY_MILLIS);
  }

  public JPanel getMainPanel() {
    return myMainPanel;
  }

  public void addDataListener(@NotNull Runnable listener) {
    if (!isVisible) {
      return;
    }
    myListeners.add(listener);
    initValidation();
  }

  public boolean isModified(final ComposerDataService composerDataService) {
    if (!isVisible) {
      return false;
    }
    final ComposerExecution execution = composerDataService.getComposerExecution();
    final ComposerExecutionProvider.Form form = getSelectedForm();
    return form.isModified(execution);
  }

  @NotNull
  private ComposerExecutionProvider.Form getSelectedForm() {
    // Returns the form of the selected radio button.
    for (Map.Entry<JBRadioButton, ComposerExecutionProvider.Form> entry : myFormMap.entrySet()) {
      if (entry.getKey().isSelected()) {
        return entry.getValue();
      }
    }
    // With no button selected, this falls back to the first map entry; HashMap iteration order is
    // unspecified, so which form that is does not follow the button order.
    return ContainerUtil.getFirstItem(myFormMap.entrySet()).getValue();
  }

  public void apply(final ComposerDataService composerDataService) {
    if (!isVisible) {
      return;
    }
    final ComposerExecutionProvider.Form form = getSelectedForm();
    // apply runs before getExecution so the execution stored in the service reflects the form's
    // committed fields.
    form.apply();
    final ComposerExecution execution = form.getExecution();
    composerDataService.setComposerExecution(execution);
  }

  @NotNull
  public ComposerExecution getExecution() {
    return getSelectedForm().getExecution();
  }

  public void reset(final ComposerDataService composerDataService) {
    if (!isVisible) {
      return;
    }
    final ComposerExecution execution = composerDataService.getComposerExecution();
    reset(execution);
  }

  private void reset(final ComposerExecution execution) {
    // Each form whose reset accepts the execution selects its button and shows its card. If
    // several accept, the last one in map order ends up selected; if none does, the selection and
    // card stay as they were.
    for (Map.Entry<JBRadioButton, ComposerExecutionProvider.Form> entry : myFormMap.entrySet()) {
      if (entry.getValue().reset(execution)) {
        entry.getKey().setSelected(true);
        CardLayout layout = (CardLayout)(mySettingsPanel.getLayout());
        layout.show(mySettingsPanel, entry.getKey().getText());
      }
    }
  }

  public void resetOrGuessDefaults(ComposerDataService composerDataService) {
    if (!isVisible) {
      return;
    }
    final ComposerExecution execution = composerDataService.getComposerExecution();
    // Guessing happens only for the default execution or one of unknown type; any other stored
    // execution is reset as stored.
    if (ComposerExecution.DEFAULT.equals(execution) || execution instanceof UnknownComposerExecution) {
      // try to guess composer from FS
      String path = ComposerPathForm.validateExecutableFromPath("composer");
      // Executable on PATH: select the default executable execution.
      if (path != null) {
        // this is the default:
        reset(ComposerExecution.createDefaultExecutableExecution());
        return;
      }
      // No executable found and downloads allowed: select the default phar and switch it to download.
      // The cast assumes reset picked a phar form. Without downloads, the stored setting is reset
      // as is.
      if (isShowDownloadOption) {
        reset(ComposerExecution.createDefaultPharExecution());
        ((ComposerPharForm)getSelectedForm()).selectDownload();
        return;
      }
    }
    reset(composerDataService);
  }

  @Nullable
  public ValidationInfo validate() {
    if (!isVisible) {
      return null;
    }
    // Unlike getSelectedForm there is no fallback: with no button selected, nothing is validated
    // and null is returned.
    for (Map.Entry<JBRadioButton, ComposerExecutionProvider.Form> entry : myFormMap.entrySet()) {
      if (entry.getKey().isSelected()) {
        return entry.getValue().validate();
      }
    }
    return null;
  }

  /**
   * Returns false on a hidden form.
   */
  public boolean isDownloadPhar() {
    if (!isVisible) {
      return false;
    }
    ComposerExecutionProvider.Form form = getSelectedForm();
    return form instanceof ComposerPharForm && ((ComposerPharForm)form).isDownloadPhar();
  }

  @Override
  public void dispose() {
    // Clearing the list first makes a request that still runs find it empty and stop without
    // re-arming.
    myListeners.clear();
    myValidationAlarm.cancelAllRequests();
  }
}
