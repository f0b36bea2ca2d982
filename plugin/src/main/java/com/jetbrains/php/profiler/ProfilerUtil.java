/*
 * Static helpers for the PHP profiler views, which work independently of one another. The
 * renderRelation overloads write a time or memory figure plus its share of a total into a colored
 * cell. The openProfiler…Snapshot methods attach a model to an empty in-memory file, pin its tab
 * once it opens, and navigate to it on the UI thread. Profiler paths reach local PSI elements
 * through the chain createPathMapper → createFileLocator → findCallableAtSourcePosition.
 * createCallable parses a profiled name into a function or method callable.
 */
package com.jetbrains.php.profiler;

import com.intellij.ide.impl.ProjectUtil;
import com.intellij.ide.util.PsiNavigationSupport;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx;
import com.intellij.openapi.fileEditor.impl.EditorWindow;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.ui.GuiUtils;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.containers.Interner;
import com.intellij.util.messages.MessageBusConnection;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.debug.zend.connection.ZendDebuggerConnection;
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

import java.awt.Font;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProfilerUtil {
  /**
   * Every notification posted through showNotification and its error and warning variants goes to
   * this single balloon group.
   */
  @NotNull public static final NotificationGroup NOTIFICATION_GROUP = NotificationGroup.balloonGroup("PHP Profiler");
  /**
   * Xdebug reports the top-level script body under this pseudo-function name.
   */
  public static final @NotNull String XDEBUG_MAIN = "{main}";
  public static final @NotNull String ZEND_DEBUGGER_MAIN = "(main)";

  private ProfilerUtil() {
  }

  /**
   * Chooses the divisor applied to the raw value before display. SECOND divides by 1_000_000 and
   * MILLISECOND by 1_000, so the raw value is treated as microseconds. Any other unit leaves it as
   * is. For example, part 2_500_000 with SECOND shows as 2, because long division truncates.
   */
  public static void renderRelation(long part, long whole, ProfilerTimeMeasurementUnit timeMeasurementUnit, @NotNull SimpleColoredComponent coloredComponent) {
    int base =
      timeMeasurementUnit == ProfilerTimeMeasurementUnit.SECOND ? 1_000_000 :
      timeMeasurementUnit == ProfilerTimeMeasurementUnit.MILLISECOND ? 1_000 :
      1;
    renderRelation(part, whole, base, coloredComponent);
  }

  /**
   * Uses divisor 1, so the value is printed exactly as stored.
   */
  public static void renderRelation(long part, long whole, @NotNull SimpleColoredComponent coloredComponent) {
    renderRelation(part, whole, 1, coloredComponent);
  }

  public static void renderMemoryData(long data, @NotNull SimpleColoredComponent coloredComponent) {
    coloredComponent.append(formatNumber(data), SimpleTextAttributes.REGULAR_ATTRIBUTES);
  }

  /**
   * Uses the default locale's grouping, so 1234567 shows as "1,234,567" in an English locale.
   */
  private static @NotNull @NlsSafe String formatNumber(long data) {
    return NumberFormat.getNumberInstance().format(data);
  }

  /**
   * The value is divided by base for display only; the percentage is always computed from the
   * undivided part and whole. For example, part 300 of whole 400 appends "300" and then "  75.0%"
   * in bold, because a share of 0.5 or more is emphasised and smaller shares are gray.
   */
  public static void renderRelation(long part, long whole, int base, @NotNull SimpleColoredComponent coloredComponent) {
    coloredComponent.append(formatNumber(part / base), SimpleTextAttributes.REGULAR_ATTRIBUTES);

    // 0 of 0 is shown as 100% instead of dividing zero by zero. Because the division is done in
    // double, no arithmetic exception is thrown.
    double number = part == 0 && whole == 0 ? 1 : ((double)part) / whole;
    coloredComponent.append("  " + format(number),
                  number >= 0.5 ? new SimpleTextAttributes(Font.BOLD, SimpleTextAttributes.SYNTHETIC_ATTRIBUTES.getFgColor())
                                : SimpleTextAttributes.GRAY_ATTRIBUTES);
  }

  /**
   * The percent format multiplies by 100. Raising the minimum fraction digits to 1 also lifts the
   * maximum to 1, so 0.1234 gives "12.3%" and 1 gives "100.0%" in an English locale.
   */
  public static @NlsSafe String format(double number) {
    NumberFormat numberFormat = NumberFormat.getPercentInstance();
    numberFormat.setMinimumFractionDigits(1);
    return numberFormat.format(number);
  }

  public static void showNotification(@NotNull Project project,
                                      @NotNull NotificationType notificationType,
                                      @NotNull @NlsContexts.NotificationTitle String title,
                                      @NotNull @NlsContexts.NotificationContent String text) {
    // No listener is attached. The notification is shown in the given project's frame.
    NOTIFICATION_GROUP.createNotification(title,
                                          text,
                                          notificationType,
                                          null)
      .notify(project);
  }

  public static void showErrorNotification(@NotNull Project project,
                                           @NotNull @NlsContexts.NotificationTitle String title,
                                           @NotNull @NlsContexts.NotificationContent String text) {
    showNotification(project, NotificationType.ERROR, title, text);
  }

  public static void showWarningNotification(@NotNull Project project,
                                           @NotNull @NlsContexts.NotificationTitle String title,
                                           @NotNull @NlsContexts.NotificationContent String text) {
    showNotification(project, NotificationType.WARNING, title, text);
  }

  /**
   * The LightVirtualFile has no content and exists only to carry the model and the snapshot file
   * type into an editor tab named fileName.
   */
  public static void openProfilerSnapshot(@NotNull Project project, @NotNull String fileName, @NotNull ProfilerModel profilerModel) {
    VirtualFile virtualFile = new LightVirtualFile(
      fileName,
      ProfilerSnapshotFileType.INSTANCE,
      ""
    );
    ProfilerModelWrapper.store(virtualFile, new ProfilerModelWrapper(profilerModel));

    Navigatable openFileDescriptor = PsiNavigationSupport.getInstance().createNavigatable(
      project,
      virtualFile,
      -1
    );

    // The listener is subscribed before navigation is scheduled, so the fileOpened event for this
    // file cannot arrive before the subscription exists.
    MessageBusConnection messageBusConnection = project.getMessageBus().connect();
    messageBusConnection.subscribe(
      FileEditorManagerListener.FILE_EDITOR_MANAGER,
      new FileEditorManagerListener() {
        @Override
        public void fileOpened(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
          try {
            // The file is matched against the captured LightVirtualFile instance, so other files
            // opened at the same moment are left unpinned.
            if (Comparing.equal(file, virtualFile)) {
              FileEditorManagerEx fileEditorManager = FileEditorManagerEx.getInstanceEx(project);
              EditorWindow editorWindow = fileEditorManager.getCurrentWindow();
              // Pins the tab in whichever editor window is current when the event fires.
              editorWindow.setFilePinned(virtualFile, true);
            }
          } finally {
            // The connection is dropped after the first fileOpened event, whichever file that
            // event reports.
            messageBusConnection.disconnect();
          }
        }
      }
    );

    // invokeLaterIfNeeded runs the block at once when already on the UI thread and queues it
    // otherwise. The call then raises the project window.
    GuiUtils.invokeLaterIfNeeded(() -> {
      // Navigatable should be opened in EDT only
      openFileDescriptor.navigate(true);
      ProjectUtil.focusProjectWindow(project, true);
    }, ModalityState.defaultModalityState());
  }

  /**
   * Follows the same open, pin and focus flow as openProfilerSnapshot, but attaches an XModel
   * through XModel.store. project must be non-null because its message bus is used.
   */
  public static void openProfilerXDebugSnapshot(Project project, @NotNull String fileName, @NotNull XModel profilerModel) {
    VirtualFile virtualFile = new LightVirtualFile(
      fileName,
      ProfilerSnapshotFileType.INSTANCE,
      ""
    );
    XModel.store(virtualFile, profilerModel);

    Navigatable openFileDescriptor = PsiNavigationSupport.getInstance().createNavigatable(
      project,
      virtualFile,
      -1
    );

    MessageBusConnection messageBusConnection = project.getMessageBus().connect();
    messageBusConnection.subscribe(
      FileEditorManagerListener.FILE_EDITOR_MANAGER,
      new FileEditorManagerListener() {
        @Override
        public void fileOpened(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
          try {
            if (Comparing.equal(file, virtualFile)) {
              FileEditorManagerEx fileEditorManager = FileEditorManagerEx.getInstanceEx(project);
              EditorWindow editorWindow = fileEditorManager.getCurrentWindow();
              editorWindow.setFilePinned(virtualFile, true);
            }
          } finally {
            messageBusConnection.disconnect();
          }
        }
      }
    );

    GuiUtils.invokeLaterIfNeeded(() -> {
      // Navigatable should be opened in EDT only
      openFileDescriptor.navigate(true);
      ProjectUtil.focusProjectWindow(project, true);
    }, ModalityState.defaultModalityState());
  }

  /**
   * Mappings configured for a server take precedence; without a server, the project-level mapping
   * is used.
   */
  public static PhpPathMapper createPathMapper(@NotNull Project project, @Nullable PhpServer server) {
    return server != null
           ? PhpPathMapper.create(server)
           : PhpPathMapper.create(project);
  }

  public static PhpPathMapper createPathMapper(@NotNull ProfilerViewFacade viewFacade) {
    final Project project = viewFacade.getProject();
    final PhpServer server = viewFacade.getServer();

    return server != null
           ? PhpPathMapper.create(server)
           : PhpPathMapper.create(project);
  }

  /**
   * Serves only the XProfilerViewFacade overload of createFileLocator.
   */
  private static PhpPathMapper createPathMapper(@NotNull XProfilerViewFacade viewFacade) {
    final Project project = viewFacade.getProject();
    final PhpServer server = viewFacade.getServer();

    return server != null
           ? PhpPathMapper.create(server)
           : PhpPathMapper.create(project);
  }

  /**
   * Only source callables carry a position; any other callable, or null, yields null.
   */
  public static @Nullable String getFilePath(final @Nullable ProfilerModel.Callable callable) {
    if (callable instanceof ProfilerModel.SourceCallable) {
      final ProfilerSourcePositionData sourcePosition = ((ProfilerModel.SourceCallable)callable).getSourcePosition();
      return sourcePosition.getFilePath();
    }
    return null;
  }

  public static @Nullable PsiFile findPsiFile(@NotNull Project project, @Nullable VirtualFile virtualFile) {
    if (virtualFile != null) {
      return PsiManager.getInstance(project).findFile(virtualFile);
    }
    return null;
  }

  /**
   * lineNumber is zero-based. Column 0 selects the first character of that line in the file text.
   */
  public static @Nullable PsiElement findElementAtLine(@NotNull PsiFile file, int lineNumber) {
    final int offset = StringUtil.lineColToOffset(file.getText(), lineNumber, 0);
    return file.findElementAt(offset);
  }

  public static <T extends PsiElement> T findCallableAtSourcePosition(
                @NotNull Project project,
                @NotNull Class<T> aClass,
                @NotNull ProfilerFileLocator locator,
                ProfilerSourcePositionData sourcePositionData) {

    // The path recorded by the profiler may be remote. The locator maps it to a local file, and a
    // null result makes findPsiFile return null.
    final VirtualFile virtualFile = locator.getLocalFile(sourcePositionData.getFilePath());
    final PsiFile psiFile = findPsiFile(project, virtualFile);

    if (psiFile != null) {
      // The profilers count lines from 1; the line's indent belongs to the enclosing element, so the
      // element after it is taken.
      PsiElement elementAt = findElementAtLine(psiFile, sourcePositionData.getLineNumber() - 1);
      if (elementAt instanceof PsiWhiteSpace) elementAt = elementAt.getNextSibling();
      if (elementAt != null) {
        return PsiTreeUtil.getParentOfType(elementAt, aClass, false);
      }
    }
    return null;
  }

  /**
   * Adapts a path mapper to the locator interface that findCallableAtSourcePosition expects.
   */
  public static ProfilerFileLocator createFileLocator(@NotNull PhpPathMapper pathMapper) {
    return new ProfilerFileLocator() {
      @Override
      public VirtualFile getLocalFile(@NotNull String filePath) {
        return pathMapper.getLocalFile(filePath);
      }
    };
  }

  public static ProfilerFileLocator createFileLocator(ProfilerViewFacade viewFacade) {
    return createFileLocator(createPathMapper(viewFacade));
  }

  public static ProfilerFileLocator createFileLocator(XProfilerViewFacade viewFacade) {
    return createFileLocator(createPathMapper(viewFacade));
  }

  public static @NotNull CallableImpl createCallable(@NotNull String fullFunctionName,
                                                     @Nullable com.jetbrains.php.profiler.model.ProfilerSourcePosition sourcePosition) {
    // Copies the file path and line into a ProfilerSourcePositionData and parses the name without
    // interning.
    return createCallable(fullFunctionName, null, sourcePosition == null ? null :
      ProfilerSourcePositionData.createSourcePosition(sourcePosition.getFilePath(), sourcePosition.getLineNumber()));
  }

  public static @NotNull CallableImpl createCallable(@NotNull String fullFunctionName, @Nullable Interner<String> interner, @Nullable ProfilerSourcePositionData sourcePosition) {
    // Namespace segments are separated by backslashes. For example, "App\\Models\\User::save"
    // splits into [App, Models, User::save]. "App" and "Models" become the namespace, and
    // "User::save" is the name.
    List<String> split = StringUtil.split(fullFunctionName, "\\");
    // An empty name, or one of backslashes only, splits into nothing and stands for one empty name.
    if (split.isEmpty()) {
      split = Collections.singletonList("");
    }

    // The last segment holds the name.
    int nameIdx = split.size() - 1;
    final String functionName = split.get(nameIdx);
    final String[] namespace;
    // With an interner, repeated namespace strings across many callables collapse to shared
    // instances.
    if (interner != null) {
      namespace = split.subList(0, nameIdx).stream().map(interner::intern).toArray(String[]::new);
    }
    else {
      namespace = ArrayUtilRt.toStringArray(split.subList(0, nameIdx));
    }

    // "::" is checked before "->". If both occur, everything after the first "::" becomes the
    // method name.
    int methodNameIndex = functionName.indexOf("::");
    if (methodNameIndex > -1) {
      final String className = functionName.substring(0, methodNameIndex);
      final String methodName = functionName.substring(methodNameIndex + 2);

      return createMethodCallable(interner, sourcePosition, namespace, className, methodName);
    }

    // Handles the instance-call form. For example, "Foo->bar" gives class Foo and method bar.
    methodNameIndex = functionName.indexOf("->");
    if (methodNameIndex > -1) {
      final String className = functionName.substring(0, methodNameIndex);
      final String methodName = functionName.substring(methodNameIndex + 2);

      return createMethodCallable(interner, sourcePosition, namespace, className, methodName);
    }

    // A name with neither separator, such as "strlen", becomes a plain function callable.
    if (interner != null) {
      return new FunctionCallable(interner.intern(functionName), namespace, sourcePosition);
    }
    else {
      return new FunctionCallable(functionName, namespace, sourcePosition);
    }
  }

  private static @NotNull CallableImpl createMethodCallable(@Nullable Interner<String> interner,
                                                           @Nullable ProfilerSourcePositionData sourcePosition,
                                                           String[] namespace,
                                                           String className,
                                                           String methodName) {
    if (interner != null) {
      return new MethodCallable(interner.intern(methodName), interner.intern(className), namespace, sourcePosition);
    }
    else {
      return new MethodCallable(methodName, className, namespace, sourcePosition);
    }
  }

  /**
   * Writes the raw profiler data to filePath, replacing any existing file. The stream is closed by
   * try-with-resources even when serialize throws.
   */
  public static void serialize(ZendDebuggerConnection.ProfilerData profilerData, String filePath) throws IOException {
    try (DataOutputStream dataOutputStream = new DataOutputStream(new FileOutputStream(filePath))) {
      profilerData.serialize(dataOutputStream);
    }
  }
}
