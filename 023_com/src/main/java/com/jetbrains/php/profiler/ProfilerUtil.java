/*
 * Static helpers for the PHP profiler. They render a value with its share of a total into a
 * colored component and show balloon notifications. They open a profiler snapshot in a pinned
 * editor tab, and map profiled file paths to local PSI elements. They also parse fully qualified
 * callable names into function or method callables. Source lookup chains a path mapper, a file
 * locator, the local virtual file, its PsiFile, the leaf element at a line and finally the nearest
 * enclosing element of the requested type.
 */
package com.jetbrains.php.profiler;

import com.intellij.ide.impl.ProjectUtil;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx;
import com.intellij.openapi.fileEditor.impl.EditorWindow;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.ui.GuiUtils;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.StringInterner;
import com.intellij.util.messages.MessageBusConnection;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.profiler.model.ProfilerFileLocator;
import com.jetbrains.php.profiler.model.ProfilerModel;
import com.jetbrains.php.profiler.model.impl.CallableImpl;
import com.jetbrains.php.profiler.model.impl.FunctionCallable;
import com.jetbrains.php.profiler.model.impl.MethodCallable;
import com.jetbrains.php.profiler.model.impl.ProfilerSourcePositionData;
import com.jetbrains.php.profiler.ui.ProfilerTimeMeasurementUnit;
import com.jetbrains.php.profiler.ui.ProfilerViewFacade;
import com.jetbrains.php.profiler.ui.xmodel.XProfilerViewFacade;
import com.jetbrains.php.profiler.xdebug.model2.XModel;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProfilerUtil {

  /**
   * Every notification raised by showNotification and its error and warning variants goes through
   * this balloon group.
   */
  @NotNull
  public static final NotificationGroup NOTIFICATION_GROUP = NotificationGroup.balloonGroup("PHP Profiler"); // NON-NLS

  // the Xdebug main method name
  @NotNull
  public static final String XDEBUG_MAIN = "{main}"; // NON-NLS

  /**
   * Counterpart of XDEBUG_MAIN, written with parentheses instead of braces.
   */
  @NotNull
  public static final String ZEND_DEBUGGER_MAIN = "(main)"; // NON-NLS

  /**
   * Only static members exist, so instances are not allowed.
   */
  private ProfilerUtil() {

  }

  /**
   * Picks the divisor for the printed number: SECOND gives 1,000,000, MILLISECOND gives 1,000, and
   * any other unit, null included, gives 1. For example, part 2,500,000 with SECOND prints "2".
   */
  public static void renderRelation(long part, long whole, ProfilerTimeMeasurementUnit timeMeasurementUnit,
                                    @NotNull SimpleColoredComponent coloredComponent) {
    int base;
    if (timeMeasurementUnit == ProfilerTimeMeasurementUnit.SECOND) {
      base = 1000000;
    }
    else if (timeMeasurementUnit == ProfilerTimeMeasurementUnit.MILLISECOND) {
      base = 1000;
    }
    else {
      base = 1;
    }

    renderRelation(part, whole, base, coloredComponent);
  }

  public static void renderRelation(long part, long whole,
                                    @NotNull SimpleColoredComponent coloredComponent) {
    // A base of 1 prints part unchanged.
    renderRelation(part, whole, 1, coloredComponent);
  }

  public static void renderRelation(long part, long whole, int base,
                                    @NotNull SimpleColoredComponent coloredComponent) {
    // Long-by-int division truncates, so 1,999 with base 1,000 prints "1". The percentage below
    // still uses the undivided values.
    coloredComponent.append(NumberFormat.getNumberInstance().format(part / base), SimpleTextAttributes.REGULAR_ATTRIBUTES);

    // Percent format in the default locale with at least one fraction digit, so 0.25 becomes
    // "25.0%".
    NumberFormat numberFormat = NumberFormat.getPercentInstance();
    numberFormat.setMinimumFractionDigits(1);
    double number;
    // avoid dividing by zero
    if (part == 0 && whole == 0) {
      number = 1.;
    }
    else {
      number = (double)part / (double)whole;
    }
    String format = numberFormat.format(number);
    // Shares of 50% or more are bold in the synthetic foreground color, and smaller ones are gray.
    // For example, part 3 of whole 4 appends "  75.0%" in bold.
    coloredComponent.append("  " + format, number >= .5 ?
                                           new SimpleTextAttributes(
                                             SimpleTextAttributes.STYLE_BOLD,
                                             SimpleTextAttributes.SYNTHETIC_ATTRIBUTES.getFgColor()) :
                                           SimpleTextAttributes.GRAY_ATTRIBUTES);
  }

  public static void showNotification(@NotNull Project project,
                                      @NotNull NotificationType notificationType,
                                      @NotNull String title,
                                      @NotNull String text) {
    // The notification has no listener and is shown in the given project.
    NOTIFICATION_GROUP.createNotification(title, text, notificationType, null).notify(project);
  }

  public static void showErrorNotification(@NotNull Project project, @NotNull String title, @NotNull String text) {
    showNotification(project, NotificationType.ERROR, title, text);
  }

  public static void showWarningNotification(@NotNull Project project, @NotNull String title, @NotNull String text) {
    showNotification(project, NotificationType.WARNING, title, text);
  }

  /**
   * The snapshot is an empty in-memory file of the snapshot file type. The model is attached to
   * that file before any editor is asked to open it.
   */
  public static void openProfilerSnapshot(@NotNull Project project, @NotNull String fileName, @NotNull ProfilerModel profilerModel) {
    final VirtualFile virtualFile = new LightVirtualFile(fileName, ProfilerSnapshotFileType.INSTANCE, "");
    ProfilerModelWrapper.store(virtualFile, new ProfilerModelWrapper(profilerModel));
    OpenFileDescriptor openFileDescriptor = new OpenFileDescriptor(project, virtualFile);

    // Binding the connection to the project releases it when the project is disposed, even if no
    // file is ever opened.
    final MessageBusConnection messageBusConnection = project.getMessageBus().connect(project);
    messageBusConnection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, new FileEditorManagerListener() {

      @Override
      public void fileOpened(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
        try {
          // Pin only opened by us file
          if (Comparing.equal(file, virtualFile)) {
            FileEditorManagerEx fem = FileEditorManagerEx.getInstanceEx(project);
            EditorWindow curWindow = fem.getCurrentWindow();

            // Pins the file in the current window, which is taken to be where navigation just
            // opened it.
            curWindow.setFilePinned(virtualFile, true);
          }
        }
        finally {
          // Disconnecting in finally makes the listener handle only the first fileOpened event,
          // whichever file it concerns, even if pinning throws.
          messageBusConnection.disconnect();
        }
      }
    });
    // The subscription is made before navigation so the open event is not missed. The lambda runs
    // at once on the UI thread, otherwise later, and then brings the project window to front.
    GuiUtils.invokeLaterIfNeeded(() -> {
      openFileDescriptor.navigate(true);
      ProjectUtil.focusProjectWindow(project, true);
    }, ModalityState.defaultModalityState());
  }


  /**
   * Same flow as openProfilerSnapshot, but XModel is stored on the file directly rather than
   * through a wrapper.
   */
  public static void openProfilerXDebugSnapshot(Project project, @NotNull String fileName, @NotNull XModel profilerModel) {
    final VirtualFile virtualFile = new LightVirtualFile(fileName, ProfilerSnapshotFileType.INSTANCE, "");
    XModel.store(virtualFile, profilerModel);
    OpenFileDescriptor openFileDescriptor = new OpenFileDescriptor(project, virtualFile);

    final MessageBusConnection messageBusConnection = project.getMessageBus().connect(project);
    messageBusConnection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, new FileEditorManagerListener() {

      @Override
      public void fileOpened(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
        try {
          // Pin only opened by us file
          if (Comparing.equal(file, virtualFile)) {
            FileEditorManagerEx fem = FileEditorManagerEx.getInstanceEx(project);
            EditorWindow curWindow = fem.getCurrentWindow();

            curWindow.setFilePinned(virtualFile, true);
          }
        }
        finally {
          messageBusConnection.disconnect();
        }
      }
    });
    GuiUtils.invokeLaterIfNeeded(() -> {
      openFileDescriptor.navigate(true);
      ProjectUtil.focusProjectWindow(project, true);
    }, ModalityState.defaultModalityState());
  }


  public static PhpPathMapper createPathMapper(@NotNull Project project,
                                               @Nullable PhpServer server) {
    // A configured server supplies its own path mappings, and without one the project-level
    // mapping is used.
    return (server != null) ?
           PhpPathMapper.create(server) :
           PhpPathMapper.create(project);
  }

  /**
   * Reads the project and server from the view facade and applies the same server-or-project
   * choice.
   */
  public static PhpPathMapper createPathMapper(@NotNull ProfilerViewFacade viewFacade) {
    Project project = viewFacade.getProject();
    PhpServer server = viewFacade.getServer();

    return (server != null) ? PhpPathMapper.create(server) : PhpPathMapper.create(project);
  }

  /**
   * Overload for the XModel-based view, reached through the matching createFileLocator.
   */
  private static PhpPathMapper createPathMapper(@NotNull XProfilerViewFacade viewFacade) {
    Project project = viewFacade.getProject();
    PhpServer server = viewFacade.getServer();

    return (server != null) ? PhpPathMapper.create(server) : PhpPathMapper.create(project);
  }

  @Nullable
  public static String getFilePath(@Nullable ProfilerModel.Callable callable) {
    // Only SourceCallable carries a position. Any other callable, or null, which fails instanceof,
    // yields null.
    if (callable instanceof ProfilerModel.SourceCallable) {
      ProfilerSourcePositionData sourcePosition = ((ProfilerModel.SourceCallable)callable).getSourcePosition();
      return sourcePosition.getFilePath();
    }

    return null;
  }

  @Nullable
  public static PsiFile findPsiFile(@NotNull Project project, @Nullable VirtualFile virtualFile) {
    if (virtualFile != null) {
      return PsiManager.getInstance(project).findFile(virtualFile);
    }

    return null;
  }

  @Nullable
  public static PsiElement findElementAtLine(@NotNull PsiFile file, int lineNumber) {
    // Converts the line number to an offset at column 0, and findElementAt then returns the leaf
    // element at that offset.
    final int offset = StringUtil.lineColToOffset(file.getText(), lineNumber, 0);

    return file.findElementAt(offset);
  }

  public static <T extends PsiElement> T findCallableAtSourcePosition(@NotNull Project project,
                                                                      @NotNull Class<T> aClass,
                                                                      @NotNull ProfilerFileLocator locator,
                                                                      ProfilerSourcePositionData sourcePositionData) {
    // Returns null when the path has no local file, the file has no PSI, or no element sits at the
    // line. getParentOfType with strict false may return the leaf itself if it is already of the
    // requested type.
    VirtualFile virtualFile = locator.getLocalFile(sourcePositionData.getFilePath());
    PsiFile psiFile = findPsiFile(project, virtualFile);
    if (psiFile != null) {
      PsiElement elementAt = findElementAtLine(psiFile, sourcePositionData.getLineNumber());
      if (elementAt != null) {
        return PsiTreeUtil.getParentOfType(elementAt, aClass, false);
      }
    }

    return null;
  }

  public static ProfilerFileLocator createFileLocator(@NotNull final PhpPathMapper pathMapper) {
    // Adapts the path mapper to the locator interface by delegating each lookup.
    return new ProfilerFileLocator() {

      @Override
      public VirtualFile getLocalFile(@NotNull String filePath) {
        return pathMapper.getLocalFile(filePath);
      }
    };
  }

  public static ProfilerFileLocator createFileLocator(ProfilerViewFacade viewFacade) {
    return createFileLocator(ProfilerUtil.createPathMapper(viewFacade));
  }

  public static ProfilerFileLocator createFileLocator(XProfilerViewFacade viewFacade) {
    return createFileLocator(ProfilerUtil.createPathMapper(viewFacade));
  }

  @NotNull
  public static CallableImpl createCallable(@NotNull String fullFunctionName, @Nullable StringInterner caches,
                                                        @Nullable ProfilerSourcePositionData sourcePositionData) {
    List<String> namespacesAndNames = StringUtil.split(fullFunctionName,"\\");
    // An empty name splits into no parts. The single empty entry keeps lastIndex at 0, giving an
    // empty function name and no namespaces.
    if (namespacesAndNames.isEmpty()) {
      namespacesAndNames = Collections.singletonList("");
    }
    int lastIndex = namespacesAndNames.size() - 1;
    String functionName = namespacesAndNames.get(lastIndex);

    String[] namespaces;
    // With a cache, namespace parts are interned so repeated names share one string across many
    // callables.
    if (caches != null) {
      namespaces =
        namespacesAndNames.subList(0, lastIndex).stream()
          .map((str) -> {
            return caches.intern(str);
          })
          .toArray(String[]::new);
    }
    else {
      namespaces = ArrayUtil.toStringArray(namespacesAndNames.subList(0, lastIndex));
    }

    // "::" is checked before "->". Both separators are two characters long, hence index + 2.
    int index = functionName.indexOf("::"); // NON-NLS
    if (index > -1) {
      String className = functionName.substring(0, index);
      String methodName = functionName.substring(index + 2);

      return createMethodCallable(caches, sourcePositionData, namespaces, className, methodName);
    }

    index = functionName.indexOf("->"); // NON-NLS
    if (index > -1){
      String className = functionName.substring(0, index);
      String methodName = functionName.substring(index + 2);

      return createMethodCallable(caches, sourcePositionData, namespaces, className, methodName);
    }

    // The function name is interned only when a cache is given, matching how the namespaces were
    // handled.
    if (caches != null) {
      return new FunctionCallable(caches.intern(functionName),
                                  namespaces,
                                  sourcePositionData);
    }

    return new FunctionCallable(functionName, namespaces, sourcePositionData);
  }

  @NotNull
  private static CallableImpl createMethodCallable(@Nullable StringInterner caches,
                                                   @Nullable ProfilerSourcePositionData sourcePositionData,
                                                   String[] namespaces, String className, String methodName) {
    // With a cache, both the method and class names are interned, and the namespaces arrive
    // already interned when a cache was used.
    if (caches != null) {
      return new MethodCallable(caches.intern(methodName), caches.intern(className), namespaces, sourcePositionData);
    }

    return new MethodCallable(methodName, className, namespaces, sourcePositionData);
  }
}
