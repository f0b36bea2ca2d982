/*
 * Shows a searchable list of Composer package names with a details pane for the selected one, and
 * reports the user's choice of package and version. Network fetches run on pooled threads and post
 * their results back with invokeLater, so the list model, the package cache and the widgets are
 * only changed on the UI thread. Loading the names fills PackageNamesModel, which the filter field
 * narrows or widens. Picking a name either reads the cached package or fetches it, then fills the
 * version combo and description only if that name is still selected. validate, getSelectedPackage
 * and getVersion read that state back for the enclosing dialog.
 */
package com.jetbrains.php.composer.addDependency;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.util.MinimizeButton;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.CollectionListModel;
import com.intellij.ui.FilterComponent;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBList;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.containers.HashMap;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AddDependencyForm {
  /**
   * Placeholder put first in the version combo when the form is built with showDefaultVersion;
   * getVersion turns it back into null so callers can tell it apart from a real version.
   */
  public static final String DEFAULT_VERSION = PhpBundle.message("framework.composer.package.default.version");
  JBList myPackageNamesList;
  JTextArea myDescriptionPane;
  JComboBox myVersionComboBox;
  private JPanel myMainPanel;
  private PackageNamesModel myPackageNamesModel;
  private FilterComponent myFilterComponent;
  private JBLabel myFilterLabel;
  private JBLabel myWarningLabel;
  final private boolean myShowDefaultVersion;
  /**
   * Packages already fetched, keyed by lower-cased name so lookups ignore case; filled only inside
   * invokeLater callbacks and read by the selection listener and getSelectedPackage.
   */
  final Map<String, ComposerPackage> myPackagesCache;

  /**
   * validationChangesListener, when given, is run on every list selection change and every version
   * combo item event so the owner can re-run validate.
   */
  public AddDependencyForm(boolean showSearchLabel, boolean showDefaultVersion, @Nullable final Runnable validationChangesListener) {
    $$$setupUI$$$();
    myPackagesCache = new HashMap<>();
    myShowDefaultVersion = showDefaultVersion;
    myVersionComboBox.setEnabled(false);
    myDescriptionPane.setEditable(false);
    myDescriptionPane.setBackground(JBColor.WHITE);
    myFilterLabel.setLabelFor(myFilterComponent);
    myFilterLabel.setVisible(showSearchLabel);
    if (validationChangesListener != null) {
      myPackageNamesList.addListSelectionListener(new ListSelectionListener() {
        @Override
        public void valueChanged(ListSelectionEvent e) {
          validationChangesListener.run();
        }
      });
      myVersionComboBox.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
          validationChangesListener.run();
        }
      });
    }
    // Runs on the UI thread, where initModelWithReloadedPackages sets the busy flag before it
    // starts its own pooled task.
    ApplicationManager.getApplication().invokeLater(new Runnable() {
      @Override
      public void run() {
        initModelWithReloadedPackages();
      }
    }, ModalityState.any());
    // Each selection change first resets the combo and description, so stale versions from the
    // previous package never stay visible while the new one loads.
    myPackageNamesList.addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        final Object o = myPackageNamesList.getSelectedValue();
        final String packageName = o instanceof String ? (String)o : null;
        myVersionComboBox.setEnabled(packageName != null);
        myVersionComboBox.removeAllItems();
        myDescriptionPane.setText("");
        if (packageName == null) {
          return;
        }
        // A cache hit fills the UI at once; a miss turns on the busy indicator and fetches off the
        // UI thread, and the indicator is cleared later by applyPackageDataToUiIfCorresponds or by
        // the error branch of loadPackageDataAndApplyToUi.
        final ComposerPackage aPackage = myPackagesCache.get(packageName.toLowerCase());
        if (aPackage != null) {
          applyPackageDataToUiIfCorresponds(aPackage);
          return;
        }
        setLoadingStatus(true);
        ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
          @Override
          public void run() {
            loadPackageDataAndApplyToUi(packageName);
          }
        });
      }
    });
    myWarningLabel.setIcon(UIUtil.getBalloonWarningIcon());
    myWarningLabel.setVisible(false);
  }

  /**
   * Runs on a pooled thread: the blocking Packagist call happens here, then the result is handed
   * to the UI thread. A failed fetch leaves aPackage null and keeps the exception message for the
   * warning.
   */
  final void loadPackageDataAndApplyToUi(final String packageName) {
    ComposerPackage aPackage = null;
    String errorMessage = null;
    try {
      aPackage = ComposerPackagistUtil.getPackage(packageName);
    }
    catch (ExecutionException e) {
      errorMessage = e.getMessage();
    }

    final ComposerPackage finalAPackage = aPackage;
    final String finalErrorMessage = errorMessage;
    ApplicationManager.getApplication().invokeLater(new Runnable() {
      @Override
      public void run() {
        // A fetched package is cached even if the user has moved on, so returning to it later
        // needs no new request; the UI is only touched when the selection still matches.
        if (finalAPackage != null) {
          myPackagesCache.put(finalAPackage.getName().toLowerCase(), finalAPackage);
          applyPackageDataToUiIfCorresponds(finalAPackage);
        }
        else if (packageName.equals(myPackageNamesList.getSelectedValue())) {
          setWarning(finalErrorMessage);
          setLoadingStatus(false);
        }
      }
    }, ModalityState.any());
  }

  /**
   * A null or empty text hides the label, which is how callers clear an earlier warning.
   */
  private void setWarning(String text) {
    myWarningLabel.setText(text);
    myWarningLabel.setVisible(!StringUtil.isEmpty(text));
  }

  /**
   * Returns without changes unless the list's current selection equals the package name ignoring
   * case, which guards against results that arrive after the selection changed. Otherwise clears
   * busy, rebuilds the combo and clears any warning.
   */
  final void applyPackageDataToUiIfCorresponds(final ComposerPackage aPackage) {
    final Object o = myPackageNamesList.getSelectedValue();
    if (!(o instanceof String) || !aPackage.getName().equalsIgnoreCase((String)o)) return;

    setLoadingStatus(false);
    myVersionComboBox.removeAllItems();
    final List<String> versions = aPackage.getVersions();
    if (myShowDefaultVersion) {
      myVersionComboBox.addItem(DEFAULT_VERSION);
    }
    // Sorts the package's version list in place with ComposerPackage.VERSIONS_COMPARATOR; the
    // default entry, if any, was added before and so stays first.
    Collections.sort(versions, ComposerPackage.VERSIONS_COMPARATOR);
    for (String version : versions) {
      myVersionComboBox.addItem(version);
    }
    myDescriptionPane.setText(aPackage.getDescription());
    setWarning(null);
  }

  /**
   * Called at the start of $$$setupUI$$$ so the custom filter field exists before it is added to
   * the layout.
   */
  private void createUIComponents() {
    myFilterComponent = new MyPackageFilter();
  }

  final void setLoadingStatus(boolean status) {
    myPackageNamesList.setPaintBusy(status);
  }

  /**
   * Sets busy on the calling thread, fetches and sorts all names on a pooled thread, then installs
   * the model on the UI thread. The finally block makes sure busy is always cleared, even when no
   * model was built and no message was recorded.
   */
  final void initModelWithReloadedPackages() {
    setLoadingStatus(true);
    final Application application = ApplicationManager.getApplication();
    application.executeOnPooledThread(new Runnable() {
      @Override
      public void run() {
        String exceptionMessage = null;
        try {
          final List<String> packageNames = ComposerPackagistUtil.getPackageNames();
          Collections.sort(packageNames);
          myPackageNamesModel = new PackageNamesModel(packageNames);
        }
        catch (ExecutionException e) {
          exceptionMessage = e.getMessage();
        }
        finally {
          final String finalExceptionMessage = exceptionMessage;
          application.invokeLater(new Runnable() {
              @Override
              public void run() {
                // A non-null model wins over the message; with neither, only the busy indicator is
                // cleared and the list keeps its old model.
                if (myPackageNamesModel != null) {
                  myPackageNamesList.setModel(myPackageNamesModel);
                  setWarning(null);
                }
                else if (finalExceptionMessage != null) {
                  String text = PhpBundle.message("frameworks.composer.could.not.get.packages.info.0", finalExceptionMessage);
                  setWarning(text);
                }
                setLoadingStatus(false);
              }
            },
            ModalityState.any()
          );
        }
      }
    });
  }

  /**
   * Shows command output in a movable, resizable popup centred over this form, with the message
   * above a wrapped read-only text area. The dimension service key lets the platform remember the
   * popup size per project.
   */
  protected void showOutput(String output, @NotNull String message, Project project) {
    final JPanel mainPanel = new JPanel(new BorderLayout());
    final JBLabel label = new JBLabel(message);
    mainPanel.add(label, BorderLayout.NORTH);
    final JTextArea textArea = new JTextArea();
    textArea.setEditable(false);
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    textArea.setBackground(JBColor.WHITE);
    textArea.setText(output);
    final JBScrollPane scrollPane = new JBScrollPane(textArea);
    mainPanel.add(scrollPane, BorderLayout.CENTER);
    JBPopupFactory.getInstance().createComponentPopupBuilder(mainPanel, mainPanel).setMovable(true).setResizable(true).
                   setDimensionServiceKey(project, "ComposerAddDependencyOutputPopupDimensionServiceKey", true).
                   setCancelButton(new MinimizeButton(PhpBundle.message("framework.composer.add.dependency.hide.tooltip"))).
                   createPopup().showInCenterOf(myMainPanel); // show output nearby
  }

  JComboBox getVersionComboBox() {
    return myVersionComboBox;
  }

  /**
   * Returns null when both a package name and a String version are selected, following the
   * ValidationInfo convention; the default-version entry counts as a valid choice. Each failure
   * points at the component to highlight.
   */
  public ValidationInfo validate() {
    final Object o = myPackageNamesList.getSelectedValue();
    if (!(o instanceof String)) {
      return new ValidationInfo(PhpBundle.message("framework.composer.add.dependency.no.package.selected"), myPackageNamesList);
    }
    final Object version = myVersionComboBox.getSelectedItem();
    if (!(version instanceof String)) {
      return new ValidationInfo(PhpBundle.message("framework.composer.add.dependency.no.version.selected"), myVersionComboBox);
    }
    return null;
  }

  /**
   * Reads only the cache, so this is null while the selected package's details are still loading
   * or after its fetch failed.
   */
  @Nullable
  public ComposerPackage getSelectedPackage() {
    final Object o = myPackageNamesList.getSelectedValue();
    if (!(o instanceof String)) return null;
    return myPackagesCache.get(((String)o).toLowerCase());
  }

  /**
   * Null means either nothing is selected or the default entry is chosen, i.e. no explicit
   * version.
   */
  @Nullable
  public String getVersion() {
    final Object version = myVersionComboBox.getSelectedItem();
    if (!(version instanceof String)) return null;
    if (myShowDefaultVersion && DEFAULT_VERSION.equals(version)) {
      return null;
    }
    return (String)version;
  }

  /**
   * List model that shows only myVisible; getSize and getElementAt ignore the base collection.
   * Names hidden by the current filter wait in myFilteredOut so a broader filter can bring them
   * back.
   */
  private class PackageNamesModel extends CollectionListModel<String> {
    protected final List<String> myFilteredOut;
    protected List<String> myVisible;

    /**
     * The visible list starts as the full sorted name list passed in, and nothing is filtered out
     * yet.
     */
    public PackageNamesModel(final List<String> packageNames) {
      super(packageNames);
      myFilteredOut = new ArrayList<String>();
      myVisible = new ArrayList<String>();
      myVisible = packageNames;
    }

    /**
     * Re-partitions every known name, visible plus hidden, against the new filter text ignoring
     * case. Example: names [a/x, b/y, c/x] and filter "x" give visible [a/x, c/x] and hidden
     * [b/y]; then filter "/" gives visible [a/x, b/y, c/x] and an empty hidden list.
     */
    private void filter(final String filter) {
      final Collection<String> toProcess = toProcess();
      toProcess.addAll(myFilteredOut);
      myFilteredOut.clear();
      final List<String> filtered = new ArrayList<String>();
      for (String pkg : toProcess) {
        if (StringUtil.containsIgnoreCase(pkg, filter)) {
          filtered.add(pkg);
        }
        else {
          myFilteredOut.add(pkg);
        }
      }
      filter(filtered);
    }

    /**
     * Clears the list selection before swapping the contents so a selected index cannot end up
     * pointing at a different name; that selection change also resets the version combo through
     * the listener. The result is re-sorted because restored names are appended at the end.
     */
    private void filter(final List<String> filtered) {
      myVisible.clear();
      myPackageNamesList.clearSelection();
      for (String fs : filtered) {
        myVisible.add(fs);
      }
      Collections.sort(myVisible);
      fireContentsChanged(this, 0, myVisible.size());
    }

    @Override
    public String getElementAt(int index) {
      return myVisible.get(index);
    }

    /**
     * A copy, because filter(String) adds to it while myVisible is cleared and refilled
     * afterwards.
     */
    private List<String> toProcess() {
      return new ArrayList<String>(myVisible);
    }

    @Override
    public int getSize() {
      return myVisible.size();
    }
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   */
  private void $$$setupUI$$$() {
    createUIComponents();
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new BorderLayout(0, 0));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new BorderLayout(0, 0));
    myMainPanel.add(panel1, BorderLayout.CENTER);
    final JSplitPane splitPane1 = new JSplitPane();
    panel1.add(splitPane1, BorderLayout.CENTER);
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(1, 1, new Insets(0, 5, 0, 0), -1, -1));
    panel2.putClientProperty("BorderFactoryClass", "");
    splitPane1.setLeftComponent(panel2);
    final JPanel panel3 = new JPanel();
    panel3.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    panel3.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithoutIndent");
    panel2.add(panel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    panel3.setBorder(IdeBorderFactory.PlainSmallWithoutIndent.createTitledBorder(null, ResourceBundle.getBundle("messages/PhpBundle").getString("framework.composer.add.dependency.available.packages.label"), 0, 0, null, null));
    final JScrollPane scrollPane1 = new JBScrollPane();
    scrollPane1.setHorizontalScrollBarPolicy(30);
    panel3.add(scrollPane1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, new Dimension(250, 200), null, null));
    myPackageNamesList = new JBList();
    myPackageNamesList.setSelectionMode(0);
    scrollPane1.setViewportView(myPackageNamesList);
    final JPanel panel4 = new JPanel();
    panel4.setLayout(new GridLayoutManager(1, 2, new Insets(0, 5, 0, 0), -1, -1));
    splitPane1.setRightComponent(panel4);
    final JPanel panel5 = new JPanel();
    panel5.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
    panel5.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithoutIndent");
    panel4.add(panel5, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    panel5.setBorder(IdeBorderFactory.PlainSmallWithoutIndent.createTitledBorder(null, ResourceBundle.getBundle("messages/PhpBundle").getString("framework.composer.package.description.title"), 0, 0, null, null));
    myVersionComboBox = new JComboBox<>();
    panel5.add(myVersionComboBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel label1 = new JBLabel();
    $$$loadLabelText$$$(label1, ResourceBundle.getBundle("messages/PhpBundle").getString("framework.composer.label.version.to.install"));
    panel5.add(label1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JScrollPane scrollPane2 = new JBScrollPane();
    panel5.add(scrollPane2, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    myDescriptionPane = new JTextArea();
    myDescriptionPane.setWrapStyleWord(true);
    myDescriptionPane.setLineWrap(true);
    myDescriptionPane.setEnabled(true);
    myDescriptionPane.setEditable(false);
    scrollPane2.setViewportView(myDescriptionPane);
    final JPanel panel6 = new JPanel();
    panel6.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
    panel1.add(panel6, BorderLayout.NORTH);
    myFilterLabel = new JBLabel();
    myFilterLabel.setText("Filter packages:");
    myFilterLabel.setDisplayedMnemonic('F');
    myFilterLabel.setDisplayedMnemonicIndex(0);
    panel6.add(myFilterLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    panel6.add(myFilterComponent, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    myWarningLabel = new JBLabel();
    myMainPanel.add(myWarningLabel, BorderLayout.SOUTH);
    label1.setLabelFor(myVersionComboBox);
  }

  /**
   * @noinspection ALL
   */
  private void $$$loadLabelText$$$(JLabel component, String text) {
    // Strips the '&' mnemonic marker: the first '&' followed by another character marks that
    // character as the mnemonic, and "&&" yields a single literal '&'. Example: "&Version" gives
    // the text "Version", mnemonic 'V' and index 0.
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        // A trailing '&' with nothing after it is dropped and ends the scan.
        if (i == text.length()) break;
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    component.setText(result.toString());
    if (haveMnemonic) {
      component.setDisplayedMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }

  /**
   * Filter field whose filter() is called by FilterComponent when the text changes; it does
   * nothing until the names have loaded and a model exists.
   */
  private class MyPackageFilter extends FilterComponent {
    public MyPackageFilter() {
      super("COMPOSER_PACKAGE_FILTER", 5);
    }

    @Override
    public void filter() {
      if (myPackageNamesModel != null) {
        myPackageNamesModel.filter(getFilter());
      }
    }
  }
}
