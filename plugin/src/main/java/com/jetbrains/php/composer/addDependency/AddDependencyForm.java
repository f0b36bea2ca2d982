/*
 * Builds a Swing panel for choosing a Composer package and version: a filterable list of package
 * names on the left, a description and version area on the right, and a warning label at the
 * bottom. After construction, package names are fetched on a pooled thread through
 * ComposerPackagistUtil and set as the list model back on the event thread. Selecting a name
 * either reuses a cached ComposerPackage or fetches one in the background, and the result is
 * applied only if that name is still selected. The installed-package map, filled by
 * addInstalledPackage and removeInstalledPackage, drives the checkmark icon, the sort order and
 * whether the "install" or "update" card shows. Callers read the outcome through validate,
 * getSelectedPackage and getVersion.
 */
package com.jetbrains.php.composer.addDependency;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.ui.popup.ComponentPopupBuilder;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.util.MinimizeButton;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.CollectionListModel;
import com.intellij.ui.FilterComponent;
import com.intellij.ui.JBColor;
import com.intellij.ui.ListCellRendererWrapper;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBList;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.containers.HashMap;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.InstalledPackageData;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AddDependencyForm {
  private JPanel myMainPanel;
  /**
   * Holds the current selection that every reader checks with instanceof String, so no selection
   * (null) counts the same as a non-String value.
   */
  JBList myPackageNamesList;
  JTextArea myDescriptionPane;
  JComboBox myVersionComboBox;
  @SuppressWarnings({"UnusedDeclaration"})
  private JPanel myVersionPanel;
  @SuppressWarnings({"UnusedDeclaration"})
  private JBLabel myInstalledVersionLabel;

  @SuppressWarnings({"UnusedDeclaration"})
  private FilterComponent myFilterComponent;
  @SuppressWarnings({"UnusedDeclaration"})
  private JBLabel myFilterLabel;
  @SuppressWarnings({"UnusedDeclaration"})
  private JBLabel myWarningLabel;

  /**
   * When true, the version combo gets DEFAULT_VERSION as its first entry, and getVersion maps that
   * entry back to null.
   */
  private final boolean myShowDefaultVersion;
  /**
   * Stays null until the background name fetch succeeds; the filter and the event-thread step in
   * initModelWithReloadedPackages both check for null, so typing a filter before the names load
   * does nothing.
   */
  private PackageNamesModel myPackageNamesModel;
  /**
   * Keys are lower-cased package names, both when stored and when looked up, so a name that
   * differs only in case still finds its cached package. It is written only inside event-thread
   * runnables.
   */
  final Map<String, ComposerPackage> myPackagesCache = new HashMap<String, ComposerPackage>();
  /**
   * Looked up with the exact list string, with no lower-casing, unlike myPackagesCache.
   */
  final Map<String, InstalledPackageData> myInstalledPackages = new HashMap<String, InstalledPackageData>();
  public static final String DEFAULT_VERSION = PhpBundle.message("framework.composer.package.default.version");
  /**
   * Reads myInstalledPackages at compare time, so an order reflects the installed set only as of
   * the last sort.
   */
  private final PackageNamesComparator myComparator = new PackageNamesComparator();

  /** The dialog of another version passes one more flag; what it selects shows in no caller name, so it is not used. */
  public AddDependencyForm(boolean showSearchLabel, boolean showDefaultVersion, @Nullable final Runnable validationChangesListener, boolean flag) {
    this(showSearchLabel, showDefaultVersion, validationChangesListener);
  }

  /**
   * setupUI must run first because it creates every component that the following lines configure.
   */
  public AddDependencyForm(boolean showSearchLabel, boolean showDefaultVersion, @Nullable final Runnable validationChangesListener) {
    setupUI();
    myShowDefaultVersion = showDefaultVersion;
    // Stays disabled until the selection listener below sees a selected name.
    myVersionComboBox.setEnabled(false);
    myDescriptionPane.setEditable(false);
    myDescriptionPane.setBackground(JBColor.WHITE);
    myFilterLabel.setLabelFor(myFilterComponent);
    myFilterLabel.setVisible(showSearchLabel);

    // The listener runs on each list selection change and each combo item change, so the owner can
    // re-run validate whenever either input moves.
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

    // Only installed names get the checkmark icon; the check uses the same case-sensitive map
    // lookup as isSelectedPackageInstalled.
    myPackageNamesList.setCellRenderer(new ListCellRendererWrapper() {
      @Override
      public void customize(JList list, Object value, int index, boolean selected, boolean hasFocus) {
        if (value instanceof String && myInstalledPackages.containsKey(value)) {
          setIcon(AllIcons.Actions.Checked_small);
        }
      }
    });

    // Runs on the event thread, where initModelWithReloadedPackages sets the busy flag before it
    // starts its own pooled task.
    ApplicationManager.getApplication().invokeLater(new Runnable() {
      @Override
      public void run() {
        initModelWithReloadedPackages();
      }
    }, ModalityState.any());

    // Each selection change clears the combo and the description first, so data from the previous
    // package never shows while the new one loads. For example, moving from "c/d" to "a/b" empties
    // both; a cache hit fills them at once, and a miss marks the list busy and fetches "a/b" on a
    // pooled thread.
    myPackageNamesList.addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent event) {
        Object value = myPackageNamesList.getSelectedValue();
        final String packageName = value instanceof String ? (String)value : null;
        myVersionComboBox.setEnabled(packageName != null);
        myVersionComboBox.removeAllItems();
        myDescriptionPane.setText("");
        if (packageName == null) return;

        // Lower-cased to match the keys written in loadPackageDataAndApplyToUi.
        ComposerPackage aPackage = myPackagesCache.get(packageName.toLowerCase());
        if (aPackage != null) {
          applyPackageDataToUiIfCorresponds(aPackage);
        }
        else {
          // This busy flag is cleared either by applyPackageDataToUiIfCorresponds or by the
          // failure branch in loadPackageDataAndApplyToUi, each time only while the same name is
          // selected.
          setLoadingStatus(true);
          ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
            @Override
            public void run() {
          loadPackageDataAndApplyToUi(packageName);
        }
          });
        }
      }
    });
    // The label stays hidden until setWarning gets non-empty text.
    myWarningLabel.setIcon(UIUtil.getBalloonWarningIcon());
    myWarningLabel.setVisible(false);
  }

  /**
   * Runs on a pooled thread: the network call happens here, and the result goes back through
   * invokeLater so the cache and the widgets are touched only on the event thread. If the user has
   * picked another name in the meantime, the package is still cached, but
   * applyPackageDataToUiIfCorresponds leaves the UI alone.
   */
  final void loadPackageDataAndApplyToUi(final String packageName) {
    ComposerPackage aPackage = null;
    String errorMessage = null;
    try {
      aPackage = ComposerPackagistUtil.getPackage(packageName);
    }
    catch (IOException e) {
      errorMessage = e.getMessage();
    }
    // Copied into final locals so the event-thread runnable can capture them.
    final ComposerPackage finalAPackage = aPackage;
    final String finalErrorMessage = errorMessage;
    ApplicationManager.getApplication().invokeLater(new Runnable() {
      @Override
      public void run() {
        if (finalAPackage != null) {
            // Keyed by the lower-cased name that the service returned, which is the form the
            // selection listener and getSelectedPackage look up.
            myPackagesCache.put(finalAPackage.getName().toLowerCase(), finalAPackage);
            applyPackageDataToUiIfCorresponds(finalAPackage);
          }
          else if (packageName.equals(myPackageNamesList.getSelectedValue())) {
            // On failure the message comes from the IOException. If the package was not found
            // without an exception, it is null and the warning is hidden. Either way the busy
            // state is cleared, as the failed package is still the selected one.
            setWarning(finalErrorMessage);
          setLoadingStatus(false);
        }
      }
    }, ModalityState.any());
  }

  /**
   * Null or empty text hides the label, so setWarning(null) clears any earlier warning.
   */
  private void setWarning(String text) {
    myWarningLabel.setText(text);
    myWarningLabel.setVisible(!StringUtil.isEmpty(text));
  }

  /**
   * Acts only when the package name matches the current selection ignoring case, which drops late
   * answers for a selection the user has already left. An installed package shows the "update"
   * card with its installed version and leaves the combo empty. Any other package shows the
   * "install" card with its sorted versions, preceded by DEFAULT_VERSION when myShowDefaultVersion
   * is set.
   */
  final void applyPackageDataToUiIfCorresponds(ComposerPackage aPackage) {
    final Object value = myPackageNamesList.getSelectedValue();
    if (value instanceof String && aPackage.getName().equalsIgnoreCase((String)value)) {
      setLoadingStatus(false);
      InstalledPackageData installedData = myInstalledPackages.get((String)value);
      myVersionComboBox.removeAllItems();
      if (installedData != null) {
        myInstalledVersionLabel.setText(installedData.getVersion());
        CardLayout layout = (CardLayout)myVersionPanel.getLayout();
        layout.show(myVersionPanel, "update");
      }
      else {
        List<String> versions = aPackage.getVersions() ;
        if (myShowDefaultVersion) {
          // Added before the versions are sorted and appended, so it always stays the first entry.
          myVersionComboBox.addItem(DEFAULT_VERSION);
        }
        // Sorts the list returned by getVersions in place.
        Collections.sort(versions, ComposerPackage.VERSIONS_COMPARATOR);
        for (String aVersion : versions) {
          myVersionComboBox.addItem(aVersion);
        }
        CardLayout layout = (CardLayout)myVersionPanel.getLayout();
        layout.show(myVersionPanel, "install");
      }
      myDescriptionPane.setText(aPackage.getDescription());
      setWarning(null);
    }
  }

  /**
   * Called first in setupUI so the custom filter exists before it is placed in the layout.
   */
  private void createUIComponents() {
    myFilterComponent = new MyPackageFilter();
  }

  /**
   * The list's busy painting is the only loading indicator the form shows.
   */
  final void setLoadingStatus(boolean status) {
    myPackageNamesList.setPaintBusy(status);
  }

  /**
   * Marks the list busy, then fetches and sorts the names off the event thread, putting installed
   * names first. The finally block always posts the event-thread step, so the busy flag is cleared
   * whether or not the fetch throws.
   */
  final void initModelWithReloadedPackages() {
    setLoadingStatus(true);
    final Application application = ApplicationManager.getApplication();
    application.executeOnPooledThread(new Runnable() {
      @Override
      public void run() {
        String exceptionMessage = null;
        try {
          List<String> packageNames = ComposerPackagistUtil.getPackageNames();
          Collections.sort(packageNames, myComparator);
          // Written on the pooled thread and read in the runnable posted afterwards from the
          // finally block.
          myPackageNamesModel = new PackageNamesModel(packageNames);
        }
        catch (IOException e) {
          exceptionMessage = e.getMessage();
        }
        finally {
          final String finalExceptionMessage = exceptionMessage;
          application.invokeLater(new Runnable() {
            @Override
            public void run() {
              // A non-null model takes precedence over the error message, and the warning is
              // cleared when the model is set.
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
          }, ModalityState.any());
        }
      }
    });
  }

  /**
   * Shows the output text in a movable, resizable popup centred over the form, with a
   * MinimizeButton as its cancel button. The popup size is stored per project under the given
   * dimension key.
   */
  protected void showOutput(String output, @NotNull String message, Project project) {
    final JPanel mainPanel = new JPanel(new BorderLayout());
    mainPanel.add(new JBLabel(message), BorderLayout.NORTH);
    JTextArea textArea = new JTextArea();
    textArea.setEditable(false);
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    textArea.setBackground(JBColor.WHITE);
    textArea.setText(output);
    mainPanel.add(new JBScrollPane(textArea), BorderLayout.CENTER);
    ComponentPopupBuilder builder = JBPopupFactory.getInstance().createComponentPopupBuilder(mainPanel, mainPanel).setMovable(true)
      .setResizable(true).setDimensionServiceKey(project, "ComposerAddDependencyOutputPopupDimensionServiceKey", true)
      .setCancelButton(new MinimizeButton(PhpBundle.message("framework.composer.add.dependency.hide.tooltip")));
    final JBPopup popup = builder.createPopup();
    popup.showInCenterOf(myMainPanel);
  }

  JComboBox getVersionComboBox() {
    return myVersionComboBox;
  }

  /**
   * Returns null when the input is valid. A package must be selected, and either a String version
   * must be chosen or the package must already be installed.
   */
  public ValidationInfo validate() {
    final Object value = myPackageNamesList.getSelectedValue();
    if (!(value instanceof String)) {
      return new ValidationInfo(PhpBundle.message("framework.composer.add.dependency.no.package.selected"), myPackageNamesList);
    }
    final Object version = myVersionComboBox.getSelectedItem();
    // For example, an installed package shows the "update" card, so the combo is empty and
    // getSelectedItem is null, yet validation passes.
    if (!(version instanceof String) && !isSelectedPackageInstalled()) {
      return new ValidationInfo(PhpBundle.message("framework.composer.add.dependency.no.version.selected"), myVersionComboBox);
    }
    return null;
  }

  /**
   * Reads only the cache, so this also returns null while the selected package is still loading or
   * after its fetch failed.
   */
  @Nullable
  public ComposerPackage getSelectedPackage() {
    final Object value = myPackageNamesList.getSelectedValue();
    if (!(value instanceof String)) {
      return null;
    }
    return myPackagesCache.get(((String) value).toLowerCase());
  }

  /**
   * Returns null for no selection and for the DEFAULT_VERSION entry, so callers can tell the
   * default entry apart from a concrete version string.
   */
  @Nullable
  public String getVersion() {
    final Object value = myVersionComboBox.getSelectedItem();
    if (!(value instanceof String)) {
      return null;
    }
    if (myShowDefaultVersion && DEFAULT_VERSION.equals(value)) {
      return null;
    }
    return (String) value;
  }

  private class MyPackageFilter extends FilterComponent {
    public MyPackageFilter() {
      super("COMPOSER_PACKAGE_FILTER", 5);
    }

    /**
     * Applies the current filter text to the names model, and does nothing before the names are
     * loaded.
     */
    public void filter() {
      if (myPackageNamesModel != null) {
        myPackageNamesModel.filter(getFilter());
      }
    }
  }

  /**
   * Keeps the shown names in myVisible and the hidden ones in myFilteredOut; together they hold
   * every loaded name. getElementAt and getSize read only myVisible.
   */
  private class PackageNamesModel extends CollectionListModel<String> {
    protected final List<String> myFilteredOut = new ArrayList<String>();
    protected List<String> myVisible = new ArrayList<String>();

    public PackageNamesModel(final List<String> packageNames) {
      super(packageNames);
      myVisible = packageNames;
    }

    /**
     * Each pass re-splits the union of both lists, so a narrower or wider filter both work. For
     * example, names [a/x, b/y] with filter "x" give visible [a/x] and hidden [b/y]; a later
     * filter "y" gathers both back and gives visible [b/y] and hidden [a/x].
     */
    private void filter(final String filter) {
      Collection<String> toProcess = toProcess();
      // The hidden names are copied into the working set before the list is cleared, so no name is
      // lost between passes.
      toProcess.addAll(myFilteredOut);
      myFilteredOut.clear();
      List<String> filtered = new ArrayList<String>();
      for (String aPackage : toProcess) {
        if (StringUtil.containsIgnoreCase(aPackage, filter)) {
          filtered.add(aPackage);
        }
        else {
          myFilteredOut.add(aPackage);
        }
      }
      filter(filtered);
    }

    private void filter(final List<String> filtered) {
      myVisible.clear();
      // Clears the selection because the same row index can point to a different name once the
      // visible list is rebuilt.
      myPackageNamesList.clearSelection();
      for (String aPackage : filtered) {
        myVisible.add(aPackage);
      }

      // Re-sorted because names brought back from myFilteredOut come in appended rather than in
      // order.
      Collections.sort(myVisible, myComparator);
      fireContentsChanged(this, 0, myVisible.size());
    }

    @Override
    public String getElementAt(final int index) {
      return myVisible.get(index);
    }

    private List<String> toProcess() {
      return new ArrayList<String>(myVisible);
    }

    @Override
    public int getSize() {
      return myVisible.size();
    }
  }

  /**
   * Installed names sort before the others, and each group is ordered by case-insensitive name;
   * for example, an installed "z/z" sorts before a non-installed "a/a".
   */
  private class PackageNamesComparator implements Comparator<String> {
    @Override
    public int compare(String o1, String o2) {
      boolean installed1 = myInstalledPackages.containsKey(o1);
      boolean installed2 = myInstalledPackages.containsKey(o2);
      if (installed1 != installed2) return installed1 ? -1 : 1;
      return StringUtil.compare(o1, o2, true);
    }
  }

  /**
   * Uses a case-sensitive map lookup on the selected string.
   */
  public boolean isSelectedPackageInstalled() {
    final Object value = myPackageNamesList.getSelectedValue();
    if (!(value instanceof String)) {
      return false;
    }
    return myInstalledPackages.containsKey(value);
  }

  /**
   * Only records the data; the checkmark and version card update once refreshPackagesList or a new
   * selection runs.
   */
  public void addInstalledPackage(String name, String version) {
    InstalledPackageData packageData = new InstalledPackageData(name, version);
    myInstalledPackages.put(packageData.getName(), packageData);
  }

  /** The same, for the dialog of another version that passes whether the package was installed (true) or removed. */
  public void refreshPackagesList(boolean installed) {
    refreshPackagesList();
  }

  /**
   * Runs on the event thread. updateUI re-renders the list with the current installed set, and
   * re-selecting the same index fires selection events, so the listener rebuilds the version card
   * and combo for that package.
   */
  public void refreshPackagesList() {
    UIUtil.invokeLaterIfNeeded(new Runnable() {
      @Override
      public void run() {
        myPackageNamesList.updateUI();
        // Update selected item to refresh applied renderer
        int selectedIndex = myPackageNamesList.getSelectedIndex();
        myPackageNamesList.clearSelection();
        myPackageNamesList.setSelectedIndex(selectedIndex);
      }
    });
  }

  /**
   * @noinspection ALL
   */
  private void setupUI() {
    // Must come first so myFilterComponent exists before it is added to the filter row.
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
    panel2.add(panel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    panel3.setBorder(
      com.intellij.ui.IdeBorderFactory.PlainSmallWithoutIndent.createTitledBorder(null, ResourceBundle.getBundle("messages/PhpBundle")
        .getString("framework.composer.add.dependency.available.packages.label"), TitledBorder.DEFAULT_JUSTIFICATION,
                                                                                  TitledBorder.DEFAULT_POSITION, null, null));
    final JScrollPane scrollPane1 = new JBScrollPane();
    scrollPane1.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    panel3.add(scrollPane1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                new Dimension(250, 200), null, null));
    myPackageNamesList = new JBList();
    myPackageNamesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    scrollPane1.setViewportView(myPackageNamesList);
    final JPanel panel4 = new JPanel();
    panel4.setLayout(new GridLayoutManager(1, 2, new Insets(0, 5, 0, 0), -1, -1));
    splitPane1.setRightComponent(panel4);
    final JPanel panel5 = new JPanel();
    panel5.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
    panel5.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithoutIndent");
    panel4.add(panel5, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    panel5.setBorder(com.intellij.ui.IdeBorderFactory.PlainSmallWithoutIndent
                       .createTitledBorder(null, ResourceBundle.getBundle("messages/PhpBundle")
                         .getString("framework.composer.package.description.title"), TitledBorder.DEFAULT_JUSTIFICATION,
                                           TitledBorder.DEFAULT_POSITION, null, null));
    final JScrollPane scrollPane2 = new JBScrollPane();
    panel5.add(scrollPane2, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null,
                                                null));
    myDescriptionPane = new JTextArea();
    myDescriptionPane.setEnabled(true);
    myDescriptionPane.setWrapStyleWord(true);
    myDescriptionPane.setEditable(false);
    myDescriptionPane.setLineWrap(true);
    scrollPane2.setViewportView(myDescriptionPane);
    myVersionPanel = new JPanel();
    myVersionPanel.setLayout(new CardLayout(0, 0));
    panel5.add(myVersionPanel, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                   GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                   GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JPanel panel6 = new JPanel();
    panel6.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
    // This card name must match the one that applyPackageDataToUiIfCorresponds passes to
    // CardLayout.show for packages that are not installed.
    myVersionPanel.add(panel6, "install");
    final JBLabel jBLabel1 = new JBLabel();
    this.loadLabelText(jBLabel1, ResourceBundle.getBundle("messages/PhpBundle").getString("framework.composer.label.version.to.install"));
    panel6.add(jBLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE,
                                             GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myVersionComboBox = new JComboBox();
    panel6.add(myVersionComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
                                                      GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                      GridConstraints.SIZEPOLICY_FIXED, null, null,
                                                      null));
    final JPanel panel7 = new JPanel();
    panel7.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
    // This card name must match the one shown for installed packages.
    myVersionPanel.add(panel7, "update");
    final JBLabel jBLabel2 = new JBLabel();
    this.loadLabelText(jBLabel2, ResourceBundle.getBundle("messages/PhpBundle").getString("framework.composer.label.installed.version"));
    panel7.add(jBLabel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                             GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myInstalledVersionLabel = new JBLabel();
    panel7.add(myInstalledVersionLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                            GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                            GridConstraints.SIZEPOLICY_FIXED, null,
                                                            null, null));
    final JPanel panel8 = new JPanel();
    panel8.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
    panel1.add(panel8, BorderLayout.NORTH);
    myFilterLabel = new JBLabel();
    myFilterLabel.setText("Filter packages:");
    myFilterLabel.setDisplayedMnemonic('F');
    myFilterLabel.setDisplayedMnemonicIndex(0);
    panel8.add(myFilterLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                  GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    panel8.add(myFilterComponent, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                                      GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW
                                                      | GridConstraints.SIZEPOLICY_WANT_GROW,
                                                      GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null,
                                                      null, null));
    myWarningLabel = new JBLabel();
    myMainPanel.add(myWarningLabel, BorderLayout.SOUTH);
    jBLabel1.setLabelFor(myVersionComboBox);
  }

  /**
   * @noinspection ALL
   */
  public JComponent getRootComponent() {
    return myMainPanel;
  }

  /**
   * @noinspection ALL
   */
  private void loadLabelText(JLabel component, String text) {
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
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
   * The name must be the same string used as the key in addInstalledPackage; the list is not
   * repainted until refreshPackagesList runs.
   */
  public void removeInstalledPackage(String name) {
    myInstalledPackages.remove(name);
  }
}
