/*
 * Provides a Swing form for picking a Composer package and the version to install. On construction
 * it fetches all package names on a pooled thread, sorts them with installed packages first, and
 * puts a filterable list model in place back on the UI thread. Selecting a name takes the package
 * details from a cache keyed by lowercase name, or fetches them in the background. It then fills
 * the version combo, or, for an installed package, shows the installed version on another card.
 * Callers register installed packages and then call refreshPackagesList to re-sort the list;
 * validate, getSelectedPackage and getVersion read the current selection.
 */
package com.jetbrains.php.composer.addDependency;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.CollectionListModel;
import com.intellij.ui.FilterComponent;
import com.intellij.ui.GuiUtils;
import com.intellij.ui.ListCellRendererWrapper;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBList;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.composer.InstalledPackageData;

import java.awt.CardLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AddDependencyForm {

  /**
   * Offered as the first combo entry when myShowDefaultVersion is set; getVersion turns it back
   * into null.
   */
  public static final String DEFAULT_VERSION = PhpBundle.message("framework.composer.package.default.version");

  private JBList<String> myPackageNamesList;
  private JComboBox<String> myVersionComboBox;
  private JPanel myMainPanel;
  /**
   * Stays null until the background name load succeeds, so the filter and the list keep their
   * earlier state before then.
   */
  private PackageNamesModel myPackageNamesModel;
  private FilterComponent myFilterComponent;
  private JBLabel myFilterLabel;
  private JBLabel myWarningLabel;
  private JPanel myVersionPanel;
  private JBLabel myInstalledVersionLabel;
  private JPanel myAvailablePackagesPanel;
  private final boolean myShowDefaultVersion;
  /**
   * Keyed by the package name lowered with Locale.ENGLISH, so a list entry finds its details
   * whatever its case; written only on the UI thread.
   */
  private final Map<String, ComposerPackage> myPackagesCache = new HashMap<String, ComposerPackage>();
  /**
   * Keyed by the exact name given to addInstalledPackage, unlike the cache; it drives the check
   * icon, the sort order and which version card is shown.
   */
  private final Map<String, InstalledPackageData> myInstalledPackages = new HashMap<String, InstalledPackageData>();
  /**
   * Reads myInstalledPackages on every comparison, so the list order is only right again after a
   * re-sort.
   */
  private final PackageNamesComparator myComparator = new PackageNamesComparator();

  /**
   * validationChangesListener runs on every selection change and every combo item change, so a
   * dialog can re-check validate(); minimize drops the list border and shows six rows.
   */
  public AddDependencyForm(boolean showSearchLabel, boolean showDefaultVersion,
                           @Nullable final Runnable validationChangesListener, boolean minimize) {
    myShowDefaultVersion = showDefaultVersion;
    // Nothing is selected yet, so there are no versions to choose from.
    myVersionComboBox.setEnabled(false);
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
    myPackageNamesList.setCellRenderer(new ListCellRendererWrapper<String>() {
      @Override
      public void customize(JList list, String value, int index, boolean selected, boolean hasFocus) {
        // Marks installed packages in the list with a check icon.
        if (value != null && myInstalledPackages.containsKey(value)) {
          setIcon(AllIcons.Actions.Checked_small);
        }
      }
    });
    // This runs on the UI thread, because initModelWithReloadedPackages changes the list state and
    // starts its own pooled thread for the request.
    UIUtil.invokeLaterIfNeeded(new Runnable() {
      @Override
      public void run() {
        initModelWithReloadedPackages();
      }
    });

    // A cache hit fills the version UI at once; a miss shows the busy indicator and fetches on a
    // pooled thread, leaving the combo empty and disabled-free until the answer arrives.
    myPackageNamesList.addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent event) {
        final String packageName = myPackageNamesList.getSelectedValue();
        myVersionComboBox.setEnabled(packageName != null);
        myVersionComboBox.removeAllItems();
        if (packageName == null) {
          return;
        }
        final ComposerPackage aPackage = myPackagesCache.get(packageName.toLowerCase(Locale.ENGLISH));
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

    if (minimize) {
      myAvailablePackagesPanel.setBorder(null);
      myPackageNamesList.setVisibleRowCount(6);
    }
    GuiUtils.replaceJSplitPaneWithIDEASplitter(myMainPanel);
  }

  /**
   * Runs off the UI thread; the result or the IOException message goes to the UI thread with
   * ModalityState.any(), so it is applied even while a modal dialog is open.
   */
  private void loadPackageDataAndApplyToUi(final String packageName) {
    ComposerPackage aPackage = null;
    String errorMessage = null;
    try {
      aPackage = ComposerPackagistUtil.getPackage(packageName);
    }
    catch (IOException e) {
      errorMessage = e.getMessage();
    }
    final ComposerPackage aPackageFin = aPackage;
    final String errorMessageFin = errorMessage;
    ApplicationManager.getApplication().invokeLater(new Runnable() {
      @Override
      public void run() {
        if (aPackageFin != null) {
          // Cached even if the user has since picked another package, so reselecting it later
          // needs no new request.
          myPackagesCache.put(aPackageFin.getName().toLowerCase(Locale.ENGLISH), aPackageFin);
          applyPackageDataToUiIfCorresponds(aPackageFin);
        }
        else {
          // If getPackage returned null without an exception, the message is null and the warning
          // is hidden instead.
          setWarning(errorMessageFin);
          setLoadingStatus(false);
        }
      }
    }, ModalityState.any());
  }

  /**
   * A null or empty text hides the label.
   */
  private void setWarning(final String text) {
    myWarningLabel.setText(text);
    myWarningLabel.setVisible(!StringUtil.isEmpty(text));
  }

  /**
   * Drops data that no longer matches the selection: after clicking A and then B, A's late answer
   * is ignored here and the busy indicator keeps running for B.
   */
  private void applyPackageDataToUiIfCorresponds(ComposerPackage aPackage) {
    final String selectedPackage = myPackageNamesList.getSelectedValue();
    if (selectedPackage != null && aPackage.getName().equalsIgnoreCase(selectedPackage)) {
      setLoadingStatus(false);
      // Looked up by the exact selected name, while the cache uses the lowercase one.
      final InstalledPackageData installedData = myInstalledPackages.get(selectedPackage);
      myVersionComboBox.removeAllItems();
      if (installedData != null) {
        myInstalledVersionLabel.setText(installedData.getVersion());
        CardLayout layout = (CardLayout)myVersionPanel.getLayout();
        layout.show(myVersionPanel, "update");
      }
      else {
        List<String> versions = aPackage.getVersions();
        if (myShowDefaultVersion) {
          // The default entry goes before the sorted versions, so it is the one selected first.
          myVersionComboBox.addItem(DEFAULT_VERSION);
        }
        Collections.sort(versions, ComposerPackage.VERSIONS_COMPARATOR);
        for (String version : versions) {
          myVersionComboBox.addItem(version);
        }
        CardLayout layout = (CardLayout)myVersionPanel.getLayout();
        layout.show(myVersionPanel, "install");
      }
      setWarning(null);
    }
  }

  /**
   * Supplies the custom filter component in place of a plain one.
   */
  private void createUIComponents() {
    myFilterComponent = new MyPackageFilter();
  }

  private void setLoadingStatus(final boolean status) {
    myPackageNamesList.setPaintBusy(status);
  }

  /**
   * The finally block always schedules the UI step, so the busy indicator is cleared on success
   * and on failure alike. A failed load leaves the model null and shows the message in the warning
   * label.
   */
  private void initModelWithReloadedPackages() {
    setLoadingStatus(true);
    final Application application = ApplicationManager.getApplication();
    application.executeOnPooledThread(new Runnable() {
      @Override
      public void run() {
        List<String> packageNames;
        String exceptionMessage = null;
        try {
          packageNames = ComposerPackagistUtil.getPackageNames();
          // Sorting happens with the installed packages known at this moment.
          Collections.sort(packageNames, myComparator);
          myPackageNamesModel = new PackageNamesModel(packageNames);
        }
        catch (IOException e) {
          exceptionMessage = e.getMessage();
        } finally {
          final String finalExceptionMessage = exceptionMessage;
          application.invokeLater(new Runnable() {
            @Override
            public void run() {
              if (myPackageNamesModel != null) {
                myPackageNamesList.setModel(myPackageNamesModel);
                setWarning(null);
              }
              else if (finalExceptionMessage != null) {
                final String text =
                  PhpBundle.message("frameworks.composer.could.not.get.packages.info.0", finalExceptionMessage);
                setWarning(text);
              }
              setLoadingStatus(false);
            }
          }, ModalityState.any());
        }
      }
    });
  }

  protected void showOutput(final String output, @NotNull final String message, final Project project) {
    ComposerUtils.createOutputPopup(output, message, "", project).showInCenterOf(myMainPanel);
  }

  /**
   * Package-private access to the combo for code in this package.
   */
  JComboBox getVersionComboBox() {
    return myVersionComboBox;
  }

  /**
   * Returns null when the form is valid. An installed package has an empty combo, so
   * getSelectedItem() is null; the version check is skipped for it.
   */
  public ValidationInfo validate() {
    final String packageName = myPackageNamesList.getSelectedValue();
    if (packageName == null) {
      return new ValidationInfo(PhpBundle.message("framework.composer.add.dependency.no.package.selected"), myPackageNamesList);
    }
    final Object version = myVersionComboBox.getSelectedItem();
    if (!(version instanceof String) && !isSelectedPackageInstalled()) {
      return new ValidationInfo(PhpBundle.message("framework.composer.add.dependency.no.version.selected"), myVersionComboBox);
    }
    return null;
  }

  @Nullable
  public ComposerPackage getSelectedPackage() {
    final String packageName = myPackageNamesList.getSelectedValue();
    if (packageName == null) {
      return null;
    }
    return myPackagesCache.get(packageName.toLowerCase(Locale.ENGLISH));
  }

  @Nullable
  public String getVersion() {
    final Object version = myVersionComboBox.getSelectedItem();
    if (!(version instanceof String)) {
      return null;
    }
    if (myShowDefaultVersion && DEFAULT_VERSION.equals(version)) {
      return null;
    }
    return (String)version;
  }

  private class MyPackageFilter extends FilterComponent {

    public MyPackageFilter() {
      super("COMPOSER_PACKAGE_FILTER", 5);
    }

    public void filter() {
      // Typing before the names have loaded does nothing.
      if (myPackageNamesModel != null) {
        myPackageNamesModel.filter(getFilter());
      }
    }
  }

  /**
   * getSize and getElementAt read myVisible, so the list shows only names that pass the filter;
   * the rest wait in myFilteredOut.
   */
  private class PackageNamesModel extends CollectionListModel<String> {

    protected final List<String> myFilteredOut = new ArrayList<String>();
    protected List<String> myVisible = new ArrayList<String>();

    public PackageNamesModel(List<String> packageNames) {
      super(packageNames);
      myVisible = packageNames;
    }

    /**
     * Merges visible and filtered-out names before splitting them again, so a filter can both
     * narrow and widen. With visible [a/x, b/y], hidden [c/x] and filter "x", the result is
     * visible [a/x, c/x] and hidden [b/y]. An empty filter matches every name.
     */
    private void filter(String filter) {
      Collection<String> toProcess = toProcess();
      toProcess.addAll(myFilteredOut);
      myFilteredOut.clear();
      ArrayList<String> filtered = new ArrayList<String>();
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

    private void filter(List<String> filtered) {
      // Selection is cleared because row indices change.
      myVisible.clear();
      myPackageNamesList.clearSelection();
      myVisible.addAll(filtered);
      sort();
    }

    /**
     * Fires a change over the whole range so the list repaints in the new order.
     */
    void sort() {
      Collections.sort(myVisible, myComparator);
      fireContentsChanged(this, 0, myVisible.size());
    }

    @Override
    public String getElementAt(int index) {
      return myVisible.get(index);
    }

    private List<String> toProcess() {
      // A copy, so adding the hidden names does not touch myVisible.
      return new ArrayList<String>(myVisible);
    }

    @Override
    public int getSize() {
      return myVisible.size();
    }
  }

  public boolean isSelectedPackageInstalled() {
    final String selectedItem = myPackageNamesList.getSelectedValue();
    if (selectedItem == null) {
      return false;
    }
    return myInstalledPackages.containsKey(selectedItem);
  }

  /**
   * Only updates the map; call refreshPackagesList so the icon and order follow.
   */
  public void addInstalledPackage(String name, String version) {
    InstalledPackageData data = new InstalledPackageData(name, version);
    myInstalledPackages.put(data.getName(), data);
  }

  public void removeInstalledPackage(String name) {
    myInstalledPackages.remove(name);
  }

  /**
   * Clearing and then restoring the selection fires the selection listener again, so the version
   * panel is rebuilt for the package's new installed state.
   */
  public void refreshPackagesList(final boolean scrollToSelection) {
    UIUtil.invokeLaterIfNeeded(new Runnable() {
      @Override
      public void run() {
        myPackageNamesList.updateUI();
        final String selectedValue = myPackageNamesList.getSelectedValue();
        myPackageNamesModel.sort();
        myPackageNamesList.clearSelection();
        myPackageNamesList.setSelectedValue(selectedValue, scrollToSelection);
      }
    });
  }

  // Installed packages come first, the rest is ordered case-insensitively by name.
  private class PackageNamesComparator implements Comparator<String> {
    @Override
    public int compare(String o1, String o2) {
      final boolean installed1 = myInstalledPackages.containsKey(o1);
      final boolean installed2 = myInstalledPackages.containsKey(o2);
      if (installed1 != installed2) {
        // Installed names sort before all others.
        return installed1 ? -1 : 1;
      }
      return StringUtil.compare(o1, o2, true);
    }
  }
}
