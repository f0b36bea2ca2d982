/*
 * Implements a modal dialog for editing a database data source's connection settings: the JDBC
 * driver files, the driver class, the URL, the credentials, and extra tabs for schemas, console
 * and advanced options. Every edit is first written into a temporary copy of the data source,
 * which is used for connection tests; the real data source is written only when OK is accepted.
 * When the driver-files combo changes, the selected JARs are scanned for classes implementing
 * java.sql.Driver. The scan reads class bytes with ASM through a URLClassLoader and caches results
 * per file and per class name. It runs in a modal progress window the first time the dialog is
 * shown and in the background after that; its result refills the driver-class combo, which in turn
 * refreshes the URL templates and the button states.
 */
package com.intellij.javaee.module.view.dataSource;

import com.intellij.ide.presentation.VirtualFilePresentation;
import com.intellij.j2ee.openapi.impl.DataSourceManagerImpl;
import com.intellij.javaee.dataSource.DataSource;
import com.intellij.javaee.dataSource.DataSourceManager;
import com.intellij.javaee.dataSource.SQLUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDialog;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.help.HelpManager;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vcs.changes.BackgroundFromStartOption;
import com.intellij.openapi.vfs.JarFileSystem;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.persistence.DatabaseIcons;
import com.intellij.persistence.DatabaseMessages;
import com.intellij.persistence.database.DbJavaHelper;
import com.intellij.ui.AbstractFieldPanel;
import com.intellij.ui.BrowserHyperlinkListener;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.ui.ComboBoxFieldPanel;
import com.intellij.ui.ComboboxSpeedSearch;
import com.intellij.ui.FieldPanel;
import com.intellij.ui.HtmlListCellRenderer;
import com.intellij.ui.PasswordFieldPanel;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.components.JBTabbedPane;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.Function;
import com.intellij.util.NullableFunction;
import com.intellij.util.PathUtil;
import com.intellij.util.PlatformIcons;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.download.DownloadableFileDescription;
import com.intellij.util.download.DownloadableFileService;
import com.intellij.util.download.DownloadableFileSetDescription;
import com.intellij.util.download.DownloadableFileSetVersions;
import com.intellij.util.download.FileDownloader;
import com.intellij.util.ui.classpath.SimpleClasspathElement;
import com.intellij.util.ui.classpath.SimpleClasspathElementFactory;
import com.intellij.util.ui.update.Activatable;
import com.intellij.util.ui.update.UiNotifyConnector;

import gnu.trove.THashSet;
import gnu.trove.TObjectIntHashMap;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.border.TitledBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.EmptyVisitor;

import static com.intellij.persistence.DatabaseMessages.message;

/**
 * Field order matters: setupUI must create the Swing fields before the constructor configures
 * them, and the test action must exist before init() builds the button row.
 */
public class DataSourcePropertiesDialog extends DialogWrapper {
  private JPanel myPanel;
  private FieldPanel myName;
  private ComboBoxFieldPanel myDriverClassField;
  private ComboBoxFieldPanel myURL;
  private FieldPanel myUserName;
  private PasswordFieldPanel myUserPassword;
  private JLabel myLoadedTablesLabel;
  private ComboBoxFieldPanel myLevelComboField;
  private JTabbedPane myTabbedPane;
  private ComboBoxFieldPanel myJarsField;
  private JTextPane myInfoLabelTextPane;
  private JLabel myInfoPanelIconLabel;

  private final LocalDataSource myDataSource;
  private final Project myProject;
  private final boolean myOnCreate;

  /**
   * Per-file result of driver scanning. A missing key reads as 0 (not scanned), 1 means the file
   * or directory contains a driver class, and -1 means it has none and is skipped on later scans.
   */
  final TObjectIntHashMap<VirtualFile> myContainsDriverMap = new TObjectIntHashMap<VirtualFile>();
  /**
   * Per-class result of the Driver-inheritance check, keyed by slash-separated class name. A
   * missing key reads as 0 (unknown), 1 means it inherits, and -1 means it does not. The check
   * recurses through supertypes, so each supertype also gets an entry here.
   */
  final TObjectIntHashMap<String> myImplementsDriverMap = new TObjectIntHashMap<String>();
  /** Beware of grabbing dead-locks while synchronizing on other lock. */
  private final Object myCacheLock = myContainsDriverMap;

  /**
   * Loader over the files of myCurrentSelection, built lazily by getClassLoaderAndCheckCaches. The
   * jar-combo listener resets it to null whenever the selection changes.
   */
  ClassLoader myClassLoader;
  /**
   * The jar-combo item that was last handled. The combo listener compares against it so that
   * reselecting the same object does not trigger a rescan.
   */
  Object myCurrentSelection;

  /**
   * Working copy that receives the form's values for connection tests and validation, so the
   * edited data source is untouched until OK.
   */
  private final LocalDataSource myTempDataSource;

  /**
   * Vendor descriptions supplying URL templates; updateUrlTemplates treats a null list as "no
   * templates".
   */
  private final List<DataSourceUiUtil.VendorInfo> myVendors = DataSourceUiUtil.loadVendorsInfo();

  private DataSourceAdvancedPropertiesPanel myAdvancedPanel;
  private DataSourceSchemasAndTablesPanel mySchemasAndTablesPanel;
  private DataSourceConsolePropertiesPanel myConsolePanel;

  /**
   * Indicator of the driver scan in progress, or null when no scan is pending.
   * updatePossibleDriverClasses cancels it before starting a new scan, and updateJarInfo reads
   * null as "scan finished".
   */
  @Nullable
  private volatile ProgressIndicator myAsyncProgress;
  private final AbstractAction myTestAction;

  /**
   * Builds and fills the form from the data source, wires the listeners, then calls init(). Driver
   * classes are not known yet; they are filled in by the first scan when the driver field is first
   * shown.
   */
  public DataSourcePropertiesDialog(final LocalDataSource dataSource, Project project, boolean onCreate) {
    super(project, true);
    setupUI();
    myProject = project;
    myDataSource = dataSource;
    myOnCreate = onCreate;
    // All test and validation work happens on this copy; doOKAction writes to dataSource only
    // after the checks pass.
    myTempDataSource = dataSource.copy(project, false);

    myName.setLabelText(DatabaseMessages.message("label.text.edit.datasources.datasource.name"));
    myLevelComboField.setLabelText(DatabaseMessages.message("label.text.edit.datasources.datasource.level"));
    myJarsField.setLabelText("JDBC Driver Files:");
    myDriverClassField.setLabelText(DatabaseMessages.message("label.text.edit.datasources.database.driver.class"));
    myURL.setLabelText(DatabaseMessages.message("label.text.edit.datasources.database.url"));
    myUserName.setLabelText(DatabaseMessages.message("label.text.edit.datasources.user.name"));
    myUserPassword.setLabelText(DatabaseMessages.message("label.text.edit.datasources.password"));
    myLoadedTablesLabel.setText(DatabaseMessages.message("label.text.edit.datasources.tables.count.text",
                                                         myDataSource.getTables().size(),
                                                         myDataSource.getProcedures().size()));

    myName.setText(dataSource.getName());
    myLevelComboField.getComboBox().addItem(DatabaseMessages.message("text.datasource.level.project"));
    myLevelComboField.getComboBox().addItem(DatabaseMessages.message("text.datasource.level.global"));
    // Index 0 is project level and index 1 is global; saveGeneralSettings reads the level back
    // with the same mapping.
    myLevelComboField.getComboBox().setSelectedIndex(dataSource.isGlobal() ? 1 : 0);
    myLevelComboField.createComponent();
    myLevelComboField.getComboBox().setEditable(false);
    // The level can only be chosen while creating a data source; for an existing one the combo
    // stays disabled.
    myLevelComboField.getComboBox().setEnabled(myOnCreate);

    // Until a scan completes, the only choice is the stored driver class, so it stays selected
    // even if the chosen files are not scanned yet.
    myDriverClassField.getComboBox().setModel(new CollectionComboBoxModel(Arrays.asList(dataSource.getDriverClass()), dataSource.getDriverClass()));
    myURL.getComboBox().addItem(dataSource.getUrl());
    myURL.getComboBox().setSelectedItem(dataSource.getUrl());
    myUserName.setText(dataSource.getUsername());
    myUserPassword.setText(dataSource.getPassword());

    // A non-null placeholder means "scan pending", so updateJarInfo does not report "no drivers
    // found" before the first scan runs. The first updatePossibleDriverClasses call cancels and
    // replaces it.
    myAsyncProgress = new EmptyProgressIndicator();

    configureJarsField();

    myJarsField.createComponent();
    myJarsField.getComboBox().setEditable(false);
    myDriverClassField.createComponent();
    myDriverClassField.getComboBox().setEditable(false);
    myName.createComponent();
    myURL.createComponent();
    myUserName.createComponent();
    myUserPassword.createComponent();

    // Must be created before init(), because createLeftSideActions returns this action when the
    // dialog builds its buttons.
    myTestAction = new TestConnectionAction();

    // The text pane's parent is the viewport and its grandparent is the scroll pane from setupUI;
    // the scroll pane's border is removed.
    final JComponent panel = (JComponent)myInfoLabelTextPane.getParent().getParent();
    panel.setBorder(null);

    mySchemasAndTablesPanel = new DataSourceSchemasAndTablesPanel(this);
    myTabbedPane.addTab("Schemas & Tables", mySchemasAndTablesPanel.getComponent());

    myConsolePanel = new DataSourceConsolePropertiesPanel(myProject, myTempDataSource, dataSource, getDisposable());
    myTabbedPane.addTab("Console", myConsolePanel.getComponent());

    myAdvancedPanel = new DataSourceAdvancedPropertiesPanel(this);
    myTabbedPane.addTab("Advanced", myAdvancedPanel.getComponent());

    // Only the name and URL fields get change listeners, because those two feed updateButtons
    // directly; driver-class changes arrive through the combo's action listener.
    setChangeListener(myName);
    setChangeListener(myURL);

    myDriverClassField.getComboBox().addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        updateUrlTemplates();
      }
    });

    // Added after configureJarsField, so the initial selection made there does not fire this
    // listener; configureJarsField updates the info pane itself for that case.
    myJarsField.getComboBox().addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Identity check: choosing the item that is already current does nothing. This avoids
        // throwing away the class loader and rescanning.
        if (myCurrentSelection == myJarsField.getComboBox().getSelectedItem()) {
          return;
        }
        myCurrentSelection = myJarsField.getComboBox().getSelectedItem();
        // Dropping the loader forces getClassLoaderAndCheckCaches to build one over the newly
        // selected files.
        myClassLoader = null;
        updateJarInfo(myCurrentSelection);
        // Uses the background scan, so switching driver sources does not block the dialog.
        updatePossibleDriverClasses(false);
      }
    });

    setTitle(DatabaseMessages.message("dialog.title.data.source.properties"));
    // The components, the test action and the tabs must all exist before this call, because
    // DialogWrapper assembles the window and buttons here.
    init();

    // The first driver scan runs synchronously, with a modal progress window, once the driver
    // field is actually on screen.
    new UiNotifyConnector.Once(myDriverClassField, new Activatable() {
      public void showNotify() {
        updatePossibleDriverClasses(true);
      }

      public void hideNotify() {
      }
    });

    // These run after init() because updateButtons enables the OK action, which init() has set up.
    updateUrlTemplates();
    updateButtons();
  }

  /**
   * Fills the driver-source combo and configures its text, sorting, renderer, browse button and
   * info pane. The combo may hold a placeholder String, a VirtualFile[] of chosen files, another
   * LocalDataSource, a Library, or a downloadable file set.
   */
  private void configureJarsField() {
    // Plain text for each kind of combo item. It is used both for sorting by name and for speed
    // search, so typing matches what the user sees.
    final Function<Object, String> toString = new Function<Object, String>() {
      public String fun(Object value) {
        if (value instanceof VirtualFile[]) {
          StringBuilder sb = new StringBuilder();
          for (VirtualFile file : (VirtualFile[])value) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(file.getName());
          }
          return sb.toString();
        }
        if (value instanceof LocalDataSource) {
          return ((LocalDataSource)value).getName();
        }
        if (value instanceof Library) {
          return ((Library)value).getName();
        }
        if (value instanceof DownloadableFileSetDescription) {
          return getVersionTitle((DownloadableFileSetDescription)value);
        }
        return String.valueOf(value);
      }
    };

    final ArrayList<Object> items = new ArrayList<Object>();
    // Deduplicates other data sources by the set of their file URLs. Two data sources pointing at
    // the same JARs, in any order, appear only once.
    THashSet<THashSet<String>> addedDataSourceUrls = new THashSet<THashSet<String>>();
    for (DataSource dataSource : DataSourceManager.getInstance(myProject).getDataSources()) {
      // The edited data source is skipped here; its own files are inserted separately at index 1
      // further down.
      if (dataSource == myDataSource || !(dataSource instanceof LocalDataSource)) continue;
      LocalDataSource localDataSource = (LocalDataSource)dataSource;
      if (localDataSource.getClasspathElements().isEmpty()) continue;
      VirtualFile[] files = getVirtualFiles(localDataSource);
      if (files.length == 0) continue;
      THashSet<String> urls = new THashSet<String>();
      for (VirtualFile file : files) {
        urls.add(file.getUrl());
      }
      if (!addedDataSourceUrls.add(urls)) continue;
      items.add(localDataSource);
    }
    // Orders items by kind through getPriority, then by display text ignoring case. For example, a
    // Library "b" sorts after a LocalDataSource "z", because priority 3 is greater than 2.
    final Comparator<Object> comparator = new Comparator<Object>() {
      public int compare(Object o1, Object o2) {
        int type = Comparing.compare(getPriority(o1), getPriority(o2));
        if (type != 0) return type;
        return toString.fun(o1).compareToIgnoreCase(toString.fun(o2));
      }
    };
    DbJavaHelper helper = DbJavaHelper.getHelper();
    if (helper != null) {
      // Offers project libraries that DbJavaHelper reports as containing java.sql.Driver
      // subclasses. Without a helper, no libraries are listed.
      for (Library lib : helper.getLibrariesWithSubClasses("java.sql.Driver")) {
        items.add(lib);
      }
    }

    Collections.sort(items, comparator);
    // Inserted after sorting; later re-sorts keep it first anyway, because a String has the lowest
    // priority (0).
    items.add(0, "<Select JDBC Driver Source>");

    final VirtualFile[] dataSourceFiles = getVirtualFiles(myDataSource);
    if (dataSourceFiles.length > 0) {
      // The edited data source's current files go right after the placeholder, which is where the
      // priority-1 VirtualFile[] items sort to.
      items.add(1, dataSourceFiles);
    }

    // The list of downloadable drivers is fetched only when the combo is first shown, which keeps
    // dialog construction free of that fetch.
    new UiNotifyConnector.Once(myJarsField, new Activatable() {
      public void showNotify() {
        loadDownloadableItems(items, comparator);
      }

      public void hideNotify() {
      }
    });

    // The model wraps the same items list, so later additions to items appear after the model is
    // told to update.
    myJarsField.getComboBox().setModel(new CollectionComboBoxModel(items, items.get(0)));

    // Shared by the browse button and the download link. It adds a file array to the combo unless
    // the list already contains it, re-sorts, refreshes the model, then selects it. That selection
    // fires the jar-combo listener and starts a rescan. An empty array returns false and changes
    // nothing.
    final Processor<VirtualFile[]> addAndSelectFilesProcessor = new Processor<VirtualFile[]>() {
      public boolean process(VirtualFile[] files) {
        if (files.length == 0) {
          return false;
        }
        if (!items.contains(files)) {
          items.add(files);
          Collections.sort(items, comparator);
          ((CollectionComboBoxModel)myJarsField.getComboBox().getModel()).update();
        }
        myJarsField.getComboBox().setSelectedItem(files);
        return true;
      }
    };
    myJarsField.setBrowseButtonActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The descriptor allows selecting several files, including JAR contents, but not folders.
        FileChooserDescriptor descriptor = new FileChooserDescriptor(false, false, true, true, false, true);
        descriptor.setDescription("Please select one or more JAR files containing JDBC Driver");
        descriptor.setTitle("Choose JDBC Driver Files");
        FileChooserDialog chooser = FileChooserFactory.getInstance().createFileChooser(descriptor, myProject);
        // Opens the chooser on the first file of the current selection, or with no preselection
        // when the selection has no files.
        VirtualFile toSelect = ArrayUtil.getFirstElement(getVirtualFiles(myJarsField.getComboBox().getSelectedItem()));
        VirtualFile[] virtualFiles = chooser.choose(toSelect, myProject);
        addAndSelectFilesProcessor.process(virtualFiles);
      }
    });
    new ComboboxSpeedSearch(myJarsField.getComboBox()) {
      @Override
      protected String getElementText(Object value) {
        return toString.fun(value);
      }
    };

    // Each kind of item gets its own icon and a suffix: " driver" for data sources and "
    // (download)" for file sets. For a file array, the icon of the last file wins, because setIcon
    // is called once per file.
    myJarsField.getComboBox().setRenderer(new HtmlListCellRenderer(myJarsField.getComboBox().getRenderer()) {
      protected void doCustomize(JList list, Object value, int index, boolean selected, boolean hasFocus) {
        StringBuilder sb = new StringBuilder();
        if (value instanceof VirtualFile[]) {
          for (VirtualFile file : (VirtualFile[])value) {
            setIcon(VirtualFilePresentation.getIcon(file));
            if (sb.length() > 0) sb.append(", ");
            sb.append(file.getName());
          }
        }
        else if (value instanceof LocalDataSource) {
          setIcon(DatabaseIcons.DB_ICON);
          sb.append(((LocalDataSource)value).getName()).append(" driver");
        }
        else if (value instanceof Library) {
          Library library = (Library)value;
          sb.append(library.getName());
          setIcon(PlatformIcons.LIBRARY_ICON);
        }
        else if (value instanceof DownloadableFileSetDescription) {
          sb.append(getVersionTitle(((DownloadableFileSetDescription)value))).append(" (download)");
          setIcon(PlatformIcons.WEB_ICON);
        }
        else {
          sb.append(String.valueOf(value));
        }
        String text = sb.toString();
        setToolTipText(text);
        append(text);
      }
    });
    // A 40-character prototype fixes the preferred width of the two combos, instead of letting
    // long file lists or URLs widen the dialog.
    String longString = StringUtil.repeatSymbol('m', 40);
    myJarsField.getComboBox().setPrototypeDisplayValue(longString);
    myURL.getComboBox().setPrototypeDisplayValue(longString);


    // The pane starts with empty HTML, and the listeners installed by configureMessagePaneUi are
    // removed so that the listener added next is the only one handling links.
    Messages.configureMessagePaneUi(myInfoLabelTextPane, "<html></html>");
    for (HyperlinkListener listener : myInfoLabelTextPane.getHyperlinkListeners()) {
      myInfoLabelTextPane.removeHyperlinkListener(listener);
    }
    myInfoLabelTextPane.addHyperlinkListener(new BrowserHyperlinkListener() {
      @Override
      public void hyperlinkUpdate(HyperlinkEvent e) {
        // The "http:doDownload" link is produced by updateJarInfo only when a downloadable file
        // set is selected, so the cast below matches the selection. Other links open in the
        // browser through the superclass.
        if ("http:doDownload".equals(e.getDescription())) {
          if (HyperlinkEvent.EventType.ACTIVATED == e.getEventType()) {
            VirtualFile[] files = downloadItem((DownloadableFileSetDescription)myJarsField.getComboBox().getSelectedItem());
            addAndSelectFilesProcessor.process(files);
          }
        }
        else {
          super.hyperlinkUpdate(e);
        }
      }
    });
    myInfoPanelIconLabel.setIcon(Messages.getInformationIcon());

    // Index 1 exists only when the edited data source had files (see the insert above); otherwise
    // the placeholder is selected.
    myJarsField.getComboBox().setSelectedIndex(dataSourceFiles.length == 0 ? 0 : 1);

    // Set by hand because the combo's action listener is added later in the constructor and does
    // not see this selection.
    myCurrentSelection = myJarsField.getComboBox().getSelectedItem();
    updateJarInfo(myCurrentSelection);
  }

  /**
   * Sort rank for combo items: placeholder 0, file arrays 1, data sources 2, libraries 3, unknown
   * kinds 4, downloadable sets 5, so downloads always sort last.
   */
  private static int getPriority(Object o) {
    if (o instanceof String) return 0;
    if (o instanceof VirtualFile[]) return 1;
    if (o instanceof LocalDataSource) return 2;
    if (o instanceof Library) return 3;
    if (o instanceof DownloadableFileSetDescription) return 5;
    return 4;
  }

  /**
   * Runs the platform downloader for the file set, with the dialog panel as parent. A null result
   * (for example, when nothing was downloaded) becomes an empty array, which the add-and-select
   * processor ignores.
   */
  private VirtualFile[] downloadItem(DownloadableFileSetDescription fileSet) {
    FileDownloader downloader = DownloadableFileService.getInstance().createDownloader(fileSet, myProject, myPanel);
    VirtualFile[] files = downloader.download();
    return files != null ? files : VirtualFile.EMPTY_ARRAY;
  }

  /**
   * Writes HTML into the info pane according to the selected driver source. A downloadable set
   * lists its file names behind a download link, a source without files shows general help, and
   * any other source lists its file paths.
   */
  final void updateJarInfo(Object item) {
    StringBuilder sb = new StringBuilder();
    if (item instanceof DownloadableFileSetDescription) {
      DownloadableFileSetDescription version = (DownloadableFileSetDescription)item;
      sb.append("<a href=\"http:doDownload\">Click here</a> to download the following files");
      sb.append(":<br>");
      sb.append("<ol>");
      for (DownloadableFileDescription jar : version.getFiles()) {
        sb.append("<li>").append(jar.getDefaultFileName()).append("</li>");
      }
      sb.append("</ol>");
    }
    else {
      VirtualFile[] files = getVirtualFiles(item);
      if (files.length == 0) {
        sb.append(
          "<a href=\"http://www.google.com/search?q=JDBC+driver\">JDBC driver</a> is required to connect to the database." +
          " Driver usually comes in a form of one or more *.zip or *.jar files that may be accompanied by a native library." +
          " You can select a driver from another data source, library, choose local files or download driver files from the internet." +
          " Then chose the driver class from the list below and provide connection URL, user name and password.");
      }
      else {
        // True only when no scan is pending and the driver combo holds a single entry. After a
        // scan, that entry is the fixed ODBC fallback class that updateDriverClassesCombo always
        // appends, so one entry means the scan found nothing.
        boolean noDriversFound = myAsyncProgress == null && myDriverClassField.getComboBox().getItemCount() == 1;
        sb.append("The following files will be used");
        if (noDriversFound) {
          sb.append(" (<span style=\"color:red\">no drivers found</span>)");
        }
        sb.append(":<br>");
        sb.append("<ol>");
        for (VirtualFile file : files) {
          sb.append("<li>").append(PathUtil.toPresentableUrl(file.getUrl())).append("</li>");
        }
        sb.append("</ol>");
      }
    }

    myInfoLabelTextPane.setText(sb.toString());
    // Resets the caret so the pane scrolls back to the top of the new text.
    myInfoLabelTextPane.setCaretPosition(0);
  }


  /**
   * Resolves any driver-source combo item to its class files. Placeholders, downloadable sets and
   * unknown kinds give an empty array. For a data source, classpath URLs that no longer resolve
   * are dropped, and the LinkedHashSet removes duplicates while keeping the order.
   */
  @NotNull
  private static VirtualFile[] getVirtualFiles(Object item) {
    if (item instanceof String) {
      return VirtualFile.EMPTY_ARRAY;
    }
    else if (item instanceof VirtualFile[]) {
      return (VirtualFile[])item;
    }
    else if (item instanceof LocalDataSource) {
      LinkedHashSet<VirtualFile> set = new LinkedHashSet<VirtualFile>();
      VirtualFileManager fileManager = VirtualFileManager.getInstance();
      for (SimpleClasspathElement element : ((LocalDataSource)item).getClasspathElements()) {
        for (String url : element.getClassesRootUrls()) {
          ContainerUtil.addIfNotNull(fileManager.findFileByUrl(url), set);
        }
      }
      return VfsUtil.toVirtualFileArray(set);
    }
    else if (item instanceof Library) {
      return ((Library)item).getFiles(OrderRootType.CLASSES);
    }
    else {
      return VirtualFile.EMPTY_ARRAY;
    }
  }


  /**
   * Shows an error balloon under the tab that holds source. Nothing happens when the dialog is not
   * showing.
   */
  public void showErrorNotification(Exception e, JComponent source) {
    if (!isShowing()) {
      return;
    }
    int index = myTabbedPane.indexOfComponent(source);
    Rectangle tabBounds = myTabbedPane.getUI().getTabBounds(myTabbedPane, index);
    // The anchor point is the horizontal middle of the tab's bottom edge, so the balloon appears
    // just below the tab title.
    Point point = new Point(tabBounds.x + tabBounds.width / 2, tabBounds.y + tabBounds.height);
    String text = ExceptionUtil.getUserStackTrace(e, DataSourceUiUtil.LOG);
    // Long stack traces are shortened by truncatePopupMessageIfNeeded, which also supplies a
    // hyperlink listener; newlines are converted to <br> for the HTML balloon.
    Pair<String,HyperlinkListener> pair = DataSourceUiUtil
      .truncatePopupMessageIfNeeded(text, message("message.title.connection.error"), Messages.getErrorIcon());
    //noinspection ConstantConditions
    JBPopupFactory.getInstance().createHtmlTextBalloonBuilder(pair.first.replace("\n", "<br>\n"),
                                                              MessageType.ERROR, pair.second)
      .setHideOnClickOutside(true)
      .createBalloon().show(new RelativePoint(myTabbedPane, point), Balloon.Position.below);
  }


  public Project getProject() {
    return myProject;
  }

  public LocalDataSource getTempDataSource() {
    return myTempDataSource;
  }

  public LocalDataSource getDataSource() {
    return myDataSource;
  }

  private void setChangeListener(AbstractFieldPanel field) {
    // Each field may have only one change listener; calling this twice for the same field would
    // replace the first listener, so it is asserted against.
    assert field.getChangeListener() == null;
    field.setChangeListener(new Runnable() {
      public void run() {
        updateButtons();
      }
    });
  }

  /**
   * Rebuilds the URL combo: the typed text first, then the saved URL if it differs, then the
   * sorted templates of every vendor whose id appears in the driver class name (case-insensitive).
   * Example: driver "com.Foo.Driver" and vendor id "foo" match, so that vendor's templates are
   * added. Nothing changes when vendors failed to load or no driver class is set.
   */
  final void updateUrlTemplates() {
    if (myVendors == null) {
      return;
    }
    String driverClass = myDriverClassField.getText();
    if (StringUtil.isEmpty(driverClass)) {
      return;
    }
    String currentText = myURL.getText();
    myURL.getComboBox().removeAllItems();
    if (!StringUtil.isEmpty(currentText)) {
      myURL.getComboBox().addItem(currentText);
    }
    if (!StringUtil.isEmpty(myDataSource.getUrl()) && !myDataSource.getUrl().equals(currentText)) {
      myURL.getComboBox().addItem(myDataSource.getUrl());
    }
    ArrayList<String> strings = new ArrayList<String>();
    for (DataSourceUiUtil.VendorInfo vendor : myVendors) {
      if (StringUtil.containsIgnoreCase(driverClass, vendor.id)) {
        strings.addAll(vendor.jdbcUrlTemplates);
      }
    }
    Collections.sort(strings);
    for (String string : strings) {
      myURL.getComboBox().addItem(string);
    }
    // An empty URL field takes the first entry; otherwise the typed text stays selected, because
    // removeAllItems would have cleared it.
    if (StringUtil.isEmpty(currentText) && myURL.getComboBox().getItemCount() > 0) {
      myURL.getComboBox().setSelectedItem(myURL.getComboBox().getItemAt(0));
    }
    else {
      myURL.getComboBox().setSelectedItem(currentText);
    }
  }

  /**
   * Test needs both a driver class and a URL; OK needs only a non-empty name, since doOKAction
   * asks before saving without a driver class.
   */
  final void updateButtons() {
    boolean enableTest = StringUtil.isNotEmpty(myDriverClassField.getText()) &&
                         StringUtil.isNotEmpty(myURL.getText());
    myTestAction.setEnabled(enableTest);
    getOKAction().setEnabled(StringUtil.isNotEmpty(myName.getText()));
  }

  /**
   * Saves the form into the temporary copy and refreshes it. The result is true only when
   * refreshDatasource reports done. The URL was trimmed by saveGeneralSettings, so an all-blank
   * URL also hits the empty check.
   */
  final boolean testConnection(Condition<Object> condition) {
    saveData(myTempDataSource);

    if ("".equals(myTempDataSource.getUrl())) {
      Messages.showErrorDialog(message("message.text.specify.database.url"), "Connect to Database...");
      myURL.requestFocus();
      return false;
    }

    return DataSourceUiUtil.refreshDatasource(myProject, myTempDataSource, condition).isDone();
  }

  /**
   * packageName here is the dotted path including the file name, e.g. "com.foo.MyDriver.class". It
   * becomes "com/foo/MyDriver" and is checked against "java/sql/Driver" as an interface. Files not
   * ending in .class are rejected first.
   */
  private boolean isJavaSqlDriverDescendant(VirtualFile file, String packageName, final ClassLoader loader) {
    if (!"class".equals(file.getExtension())) {
      return false;
    }

    final String className = packageName.substring(0, packageName.length() - ".class".length());
    return isInheritor(className.replace('.', '/'), Driver.class.getName().replace('.', '/'), true, loader);
  }

  /**
   * Builds a URLClassLoader over the selected files, turning each file URL into a path and then a
   * file URL. Its parent is SQLUtil's loader, which is where java.sql.Driver is resolved. Files
   * whose URL cannot be formed are skipped. The loader is reused until the jar selection resets
   * it.
   */
  private ClassLoader getClassLoaderAndCheckCaches() {
    if (myClassLoader == null) {
      ArrayList<URL> urlList = new ArrayList<URL>();
      for (VirtualFile virtualFile : getVirtualFiles(myCurrentSelection)) {
        File file = new File(PathUtil.toPresentableUrl(virtualFile.getUrl()));
        try {
          urlList.add(file.toURI().toURL());
        }
        catch (MalformedURLException ignored) {
        }
      }
      myClassLoader = new URLClassLoader(urlList.toArray(new URL[urlList.size()]), SQLUtil.class.getClassLoader());
    }
    return myClassLoader;
  }

  /**
   * Decides, by reading class bytes with ASM instead of loading classes, whether className extends
   * or implements baseClassName, directly or through supertypes. Names use slash form. Each answer
   * is cached in myImplementsDriverMap, including false answers for missing or unreadable classes.
   */
  private boolean isInheritor(final String className, final String baseClassName, final boolean isInterface, final ClassLoader loader) {
    boolean inheritor = false;
    int flag = myImplementsDriverMap.get(className);
    if (flag != 0) {
      inheritor = flag == 1;
    }
    else {
      try {
        final String classResource = className + ".class";

        // A class the loader cannot find yields no stream, so the result stays false and is cached
        // as -1.
        final InputStream inputStream = loader.getResourceAsStream(classResource);
        if (inputStream != null) {
          try {
            final Ref<Boolean> result = new Ref<Boolean>(Boolean.FALSE);
            final ClassReader reader = new ClassReader(inputStream);

            reader.accept(new EmptyVisitor() {
              // The remaining visitor methods ignore fields, methods and annotations; only the
              // class header in visit() is needed.
              public AnnotationVisitor visitAnnotation(final String desc, final boolean visible) {
                return this;
              }

              public FieldVisitor visitField(final int access,
                                             final String name,
                                             final String desc,
                                             final String signature,
                                             final Object value) {
                return null;

              }

              public MethodVisitor visitMethod(final int access,
                                               final String name,
                                               final String desc,
                                               final String signature,
                                               final String[] exceptions) {
                return null; // skip method bodies
              }

              public void visit(final int version,
                                final int access,
                                final String name,
                                final String signature,
                                final String superName,
                                final String[] interfaces) {
                // Inheritance succeeds in either of two ways: the superclass itself is the base
                // (when the kinds match), or the superclass recursively inherits it. Example:
                // MyDriver extends AbstractDriver, which implements java/sql/Driver. The recursive
                // call on AbstractDriver finds the interface and caches 1, so MyDriver is true as
                // well.
                if (!name.equals(className)) return; // not the class we're looking for
                boolean isIntf = (access & Opcodes.ACC_INTERFACE) != 0;
                if (isIntf && !isInterface) return; // an interface cannot inherit from a class
                if (superName != null &&
                    (isIntf == isInterface && superName.equals(baseClassName) || isInheritor(superName, baseClassName, isInterface, loader))) {
                  result.set(Boolean.TRUE);
                  return;
                }
                // Interfaces are searched only when the base is an interface, since a class base
                // can be reached only through the superclass chain.
                if (isInterface) {
                  for (String anInterface : interfaces) {
                    if (anInterface.equals(baseClassName) || isInheritor(anInterface, baseClassName, isInterface, loader)) {
                      result.set(Boolean.TRUE);
                      return;
                    }
                  }
                }
              }
            }, ClassReader.SKIP_DEBUG);
            inheritor = result.get();
          }
          finally {
            inputStream.close();
          }
        }
      }
      catch (Exception e) {
        // Any read or parse failure counts as "not an inheritor" and is still cached, so a broken
        // class file is not parsed again.
        DataSourceUiUtil.LOG.warn(e);
      }
      myImplementsDriverMap.put(className, inheritor ? 1 : -1);
    }

    return inheritor;
  }

  /**
   * Scans the selected files for driver classes and refills the driver combo with the result.
   * sync=true uses a modal progress window; false uses a background task. Every call cancels the
   * previous scan, and a finished scan applies its result only if nobody has cancelled it since.
   */
  final void updatePossibleDriverClasses(boolean sync) {

    if (myAsyncProgress != null) {
      myAsyncProgress.cancel();
    }
    // A fresh token per request. A later call cancels it through myAsyncProgress, even before the
    // background task has started.
    final ProgressIndicator requested = new EmptyProgressIndicator();
    myAsyncProgress = requested;

    // The files are captured here, on the UI thread, so the worker never touches the combo.
    final VirtualFile[] roots = getVirtualFiles(myJarsField.getComboBox().getSelectedItem());
    final ModalityState state = ModalityState.current();
    final Runnable runnable = new Runnable() {
      @Override
      public void run() {
        final ProgressIndicator progress = ProgressManager.getInstance().getProgressIndicator();
        progress.setIndeterminate(true);
        Collection<String> classes = new HashSet<String>();
        try {
          final ClassLoader loader = getClassLoaderAndCheckCaches();
          // The caches are plain maps shared by every scan, so a scan holds this lock for its
          // whole walk.
          synchronized (myCacheLock) {
            for (VirtualFile root : roots) {
              VirtualFile jarRoot =
                root.getFileSystem() instanceof LocalFileSystem ? JarFileSystem.getInstance().getJarRootForLocalFile(root) : root;
              addPossibleDriverClasses(jarRoot == null ? root : jarRoot, classes, null, progress, loader);
            }
          }
        }
        finally {
          // Posted even when the scan was cancelled or failed. This way myAsyncProgress is cleared
          // for the finished run, and the combo update is skipped.
          final Collection<String> finalClasses = classes;
          ApplicationManager.getApplication().invokeLater(new Runnable() {
            public void run() {
              // Clears the field only if it still refers to this run, so a newer scan that has
              // already replaced it stays current.
              if (myAsyncProgress == progress || myAsyncProgress == requested) {
                myAsyncProgress = null;
              }
              if (!progress.isCanceled() && !requested.isCanceled()) {
                updateDriverClassesCombo(finalClasses);
              }
            }
          }, state);
        }
      }
    };
    if (sync) {
      ProgressManager.getInstance().runProcessWithProgressSynchronously(
        runnable, message("progress.scan.for.drivers.title"), true, myProject);
    }
    else {
      ProgressManager.getInstance().run(new Task.Backgroundable(myProject, message("progress.scan.for.drivers.title"), false,
                                                                BackgroundFromStartOption.getInstance()) {
        public void run(@NotNull ProgressIndicator indicator) {
          // A scan superseded while queued returns at once. Otherwise the real indicator is
          // published so that the next call can cancel it.
          if (requested.isCanceled()) {
            return;
          }
          myAsyncProgress = indicator;
          runnable.run();
        }
      });
    }
  }

  /**
   * Replaces the driver combo with the sorted found classes and always appends the ODBC bridge
   * class as a last choice. The current class stays selected if nothing was found, or if it is
   * among the found classes. Otherwise the first found class is selected. Example: found
   * {b.Driver, a.Driver} with "x" typed selects "a.Driver".
   */
  private void updateDriverClassesCombo(Collection<String> classes) {
    ArrayList<String> list = new ArrayList<String>(classes);
    Collections.sort(list);
    String currentText = myDriverClassField.getText();
    ArrayList<String> strings = new ArrayList<String>(list);
    strings.add("sun.jdbc.odbc.JdbcOdbcDriver");
    String current = classes.isEmpty() || StringUtil.isNotEmpty(currentText) && classes.contains(currentText) ?
                     currentText :
                     list.get(0);
    myDriverClassField.getComboBox().setModel(new CollectionComboBoxModel(strings, current));
    // Refreshes the dependent parts of the form: the info pane (which may now say no drivers were
    // found), the URL templates for the chosen class, and the button states.
    updateJarInfo(myJarsField.getComboBox().getSelectedItem());
    updateUrlTemplates();
    updateButtons();
  }

  /**
   * Recursively walks root and adds the dotted names of java.sql.Driver classes to fqns. It
   * returns whether root holds any such class. packageName is null at the top level and grows by
   * ".name" for each level below.
   */
  private boolean addPossibleDriverClasses(VirtualFile root, Collection<String> fqns, String packageName, ProgressIndicator progress,
                                           final ClassLoader loader) {
    progress.checkCanceled();
    boolean result = false;
    // Only a cached -1 shortcuts the walk. A cached 1 is walked again, because the class names
    // must be collected into fqns on every scan.
    int flag = myContainsDriverMap.get(root);
    if (flag == -1) {
      return false;
    }

    if (root.isDirectory()) {
      progress.setText(message("progress.scan.for.drivers.text", root.getPath()));
      progress.setText2("");
      for (VirtualFile child : root.getChildren()) {
        String name = child.getName();
        // Files are always visited. Directories whose names are not Java identifiers, such as
        // "META-INF", cannot be packages and are skipped.
        if (!child.isDirectory() || StringUtil.isJavaIdentifier(name)) { // skip directories that cannot be packages
          result |= addPossibleDriverClasses(child, fqns, (packageName == null ? "" : packageName + ".") + name, progress, loader);
        }
      }
    }
    else {
      progress.setText2(message("progress.scan.for.drivers.text2", root.getPresentableName()));
      if (isJavaSqlDriverDescendant(root, packageName, loader)) {
        String className = packageName.substring(0, packageName.length() - ".class".length());
        if (fqns != null) {
          fqns.add(className);
        }
        result = true;
      }
    }
    // A directory is marked 1 when any child returned true, so later scans skip only subtrees that
    // contained no driver at all.
    myContainsDriverMap.put(root, result ? 1 : -1);
    return result;
  }

  protected JComponent createCenterPanel() {
    return myPanel;
  }

  /**
   * The test action is not here; it goes to the left side through createLeftSideActions.
   */
  protected Action[] createActions() {
    return new Action[]{getOKAction(), getCancelAction(), getHelpAction()};
  }

  protected Action[] createLeftSideActions() {
    return new Action[]{myTestAction};
  }

  protected void doHelpAction() {
    HelpManager.getInstance().invokeHelp("reference.tools.datasource.properties");
  }

  /**
   * Validates the temporary copy first and writes to the real data source only when the checks
   * pass or the user confirms. Returning early keeps the dialog open.
   */
  protected void doOKAction() {
    saveData(myTempDataSource);

    // The duplicate-name check applies only on creation. Renaming an existing data source to a
    // taken name is not checked here.
    if (myOnCreate && DataSourceManager.getInstance(myProject).getDataSourceByName(myTempDataSource.getName()) != null) {
      Messages.showErrorDialog(myProject,
                               message("error.text.datasource.0.exists", myTempDataSource.getName()),
                               message("message.title.invalid.datasource"));
      return;
    }

    // check for mandatory settings
    String error;
    if (StringUtil.isEmpty(myTempDataSource.getDriverClass())) {
      error = message("error.text.database.driver.not.configured");
    }
    else {
      error = null;
    }

    // A missing driver class is not fatal: the user may still save after answering yes; any other
    // answer keeps the dialog open.
    if (error != null) {
      int ret = Messages.showYesNoDialog(message("confirmation.text.error.occured.save.datasource", error),
                                         message("message.title.invalid.datasource"),
                                         Messages.getErrorIcon());
      if (ret != Messages.YES) return;
    }

    saveData(myDataSource);
    DataSourceManagerImpl dataSourceManager = (DataSourceManagerImpl)DataSourceManager.getInstance(myProject);
    // The run configuration name is copied from the temporary copy, where the tab panels may have
    // changed it through saveData.
    dataSourceManager.setRunConfigurationName(myDataSource, dataSourceManager.getRunConfigurationName(myTempDataSource));
    super.doOKAction();
  }

  /**
   * Writes the whole form into dataSource: general fields first, then each tab panel's settings.
   * The same routine fills both the temporary copy and the real data source.
   */
  public void saveData(LocalDataSource dataSource) {
    saveGeneralSettings(dataSource);
    mySchemasAndTablesPanel.saveData(dataSource);
    myConsolePanel.saveData(dataSource);
    myAdvancedPanel.saveData(dataSource);
  }

  public void saveGeneralSettings(LocalDataSource dataSource) {
    // The name and URL are trimmed; the user name and password are stored as typed.
    dataSource.setName(myName.getText().trim());
    dataSource.setGlobal(myLevelComboField.getComboBox().getSelectedIndex() == 1);
    dataSource.setDriverClass(myDriverClassField.getText());
    dataSource.setUrl(myURL.getText().trim());
    dataSource.setUsername(myUserName.getText());
    dataSource.setPassword(myUserPassword.getText());
    // Classpath elements come from the files of the selected driver source. The placeholder or a
    // not-yet-downloaded file set gives an empty classpath.
    List<String> urls = ContainerUtil.mapNotNull(getVirtualFiles(myJarsField.getComboBox().getSelectedItem()), new NullableFunction<VirtualFile, String>() {
      public String fun(VirtualFile virtualFile) {
        return virtualFile.getUrl();
      }
    });
    List<SimpleClasspathElement> classpathElements = new ArrayList<SimpleClasspathElement>();
    if (!urls.isEmpty()) classpathElements.addAll(SimpleClasspathElementFactory.createElements(ArrayUtil.toStringArray(urls)));
    dataSource.setClasspathElements(classpathElements);
  }

  public JComponent getPreferredFocusedComponent() {
    return myName.getTextField();
  }

  /**
   * Key under which the dialog's size and position are remembered between openings.
   */
  protected String getDimensionServiceKey() {
    return "com.intellij.javaee.module.view.dataSource.DataSourcePropertiesDialog";
  }

  /**
   * Fetches the downloadable JDBC driver sets described by a bundled XML resource. Each set is
   * appended to the combo's items on the UI thread, in the modality state captured at the start.
   * Appending at the end matches their sort rank, which is last.
   */
  private void loadDownloadableItems(final List<Object> items, final Comparator<Object> comparator) {
    final ModalityState state = ModalityState.current();
    DownloadableFileSetVersions<DownloadableFileSetDescription> versions =
      DownloadableFileService.getInstance().createFileSetVersions("jdbc-drivers",
                                                                  getClass().getResource("/resources/jdbc-drivers.xml"));
    versions.fetchVersions(new DownloadableFileSetVersions.FileSetVersionsCallback<DownloadableFileSetDescription>() {
      public void onSuccess(@NotNull List<? extends DownloadableFileSetDescription> versions) {
        final List<Object> newItems = new ArrayList<Object>();
        final Ref<Exception> exRef = Ref.create(null);
        try {
          DownloadableFileSetDescription[] versionsArray =
            versions.toArray(new DownloadableFileSetDescription[versions.size()]);
          // All the sets share priority 5, so the comparator orders them by their "name-version"
          // title, ignoring case.
          Arrays.sort(versionsArray, comparator);
          newItems.addAll(Arrays.asList(versionsArray));
        }
        catch (Exception e) {
          exRef.set(e);
          return;
        }
        finally {
          if (!newItems.isEmpty()) {
            ApplicationManager.getApplication().invokeLater(new Runnable() {
              @Override
              public void run() {
                // Mutates the list backing the combo model, so model.update() is needed for the
                // combo to show the new entries.
                items.addAll(newItems);
                CollectionComboBoxModel model = (CollectionComboBoxModel)myJarsField.getComboBox().getModel();
                model.update();
                if (!exRef.isNull()) {
                  showErrorNotification(exRef.get(), myPanel);
                }
              }
            }, state);
          }
        }
      }
    });
  }

  /**
   * Display text for a downloadable set: name "drv" with version "1.2" becomes "drv-1.2".
   */
  private static String getVersionTitle(DownloadableFileSetDescription description) {
    return description.getName() + "-" + description.getVersionString();
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   *
   * @noinspection ALL
   */
  private void setupUI() {
    // Builds a two-row layout: row 0 holds the name field with the level combo to its right, and
    // row 1 holds the tabs. The Database tab stacks, top to bottom: driver files, the info panel,
    // driver class, URL, user name, password, a spacer, and the table-count label.
    myPanel = new JPanel();
    myPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myTabbedPane = new JBTabbedPane();
    // 1 is JTabbedPane.SCROLL_TAB_LAYOUT, so tabs stay in one scrolling row instead of wrapping.
    myTabbedPane.setTabLayoutPolicy(1);
    myPanel.add(myTabbedPane, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                  GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                  GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null,
                                                  null, 0, false));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(8, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myTabbedPane.addTab("Database", null, panel1, null);
    myDriverClassField = new ComboBoxFieldPanel();
    panel1.add(myDriverClassField, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                       GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                       GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    myURL = new ComboBoxFieldPanel();
    panel1.add(myURL, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                          GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                          GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    myUserPassword = new PasswordFieldPanel();
    panel1.add(myUserPassword, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                   GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                   GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    myUserName = new FieldPanel();
    panel1.add(myUserName, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                               GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                               GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    myJarsField = new ComboBoxFieldPanel();
    panel1.add(myJarsField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    // Info panel: a fixed-size icon in column 0 and a scroll pane with the HTML text pane in
    // column 1, with a minimum size of 360x80.
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel1.add(panel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                           GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                           GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    panel2.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION,
                                                      TitledBorder.DEFAULT_POSITION, null, null));
    final JBScrollPane jBScrollPane1 = new JBScrollPane();
    jBScrollPane1.setFocusable(false);
    panel2.add(jBScrollPane1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                  GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                  GridConstraints.SIZEPOLICY_FIXED, null,
                                                  new Dimension(360, 80), null, 0, false));
    jBScrollPane1.setBorder(
      BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION,
                                       TitledBorder.DEFAULT_POSITION, null, null));
    myInfoLabelTextPane = new JTextPane();
    myInfoLabelTextPane.setMargin(new Insets(0, 0, 0, 0));
    myInfoLabelTextPane.setFocusCycleRoot(false);
    myInfoLabelTextPane.setEditable(false);
    myInfoLabelTextPane.setText("");
    myInfoLabelTextPane.setFocusable(false);
    jBScrollPane1.setViewportView(myInfoLabelTextPane);
    myInfoPanelIconLabel = new JLabel();
    myInfoPanelIconLabel.setText("");
    panel2.add(myInfoPanelIconLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE,
                                                         GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null,
                                                         null, 0, false));
    myLoadedTablesLabel = new JLabel();
    myLoadedTablesLabel.setText("");
    panel1.add(myLoadedTablesLabel, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                        GridConstraints.SIZEPOLICY_FIXED, null,
                                                        new Dimension(250, -1), null, 0, false));
    final Spacer spacer1 = new Spacer();
    panel1.add(spacer1, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
                                            GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                            GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                            null, null, null, 0, false));
    final JPanel panel3 = new JPanel();
    panel3.setLayout(new BorderLayout(5, 5));
    myPanel.add(panel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                            GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                            GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    myName = new FieldPanel();
    panel3.add(myName, BorderLayout.CENTER);
    myLevelComboField = new ComboBoxFieldPanel();
    panel3.add(myLevelComboField, BorderLayout.EAST);
  }

  /** @noinspection ALL */
  public JComponent getRootComponent() {
    return myPanel;
  }

  /**
   * Test Connection button on the left side; it is enabled by updateButtons only when a driver
   * class and a URL are filled in.
   */
  private class TestConnectionAction extends AbstractAction {
    public TestConnectionAction() {
      super(message("button.test.connection"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Runs the same save-and-refresh as testConnection, passing a condition that answers false
      // for every object, and ignores the boolean result.
      testConnection(new Condition<Object>() {
        public boolean value(Object o) {
          return false;
        }
      });
    }
  }
}
