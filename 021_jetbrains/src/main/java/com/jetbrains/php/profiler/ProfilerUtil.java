/*
 * Static helpers shared by the PHP profiler UI: they render a value with its share of a total,
 * post balloon notifications under one group, and open an in-memory snapshot tab that carries a
 * profiler model. Others build path mappers and file locators that turn profiled paths into local
 * files, or parse a profiled function name into a function or method callable. The snapshot opener
 * feeds the editor provider, which recognises the tab by the wrapper this code stores on the file.
 * Notifications share the single static group, and the class holds no other state.
 */
package com.jetbrains.php.profiler;

import com.intellij.ide.impl.ProjectUtil;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx;
import com.intellij.openapi.fileEditor.impl.EditorWindow;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.ArrayUtil;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.profiler.model.ProfilerFileLocator;
import com.jetbrains.php.profiler.model.ProfilerModel;
import com.jetbrains.php.profiler.model.ProfilerSourcePosition;
import com.jetbrains.php.profiler.model.impl.CallableImpl;
import com.jetbrains.php.profiler.model.impl.FunctionCallable;
import com.jetbrains.php.profiler.model.impl.MethodCallable;
import com.jetbrains.php.profiler.ui.ProfilerTimeMeasurementUnit;
import com.jetbrains.php.profiler.ui.ProfilerViewFacade;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.text.NumberFormat;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProfilerUtil {

    /**
     * A single balloon group is reused by every notification sent through showNotification, so
     * they all appear under one group name.
     */
    @NotNull
    public static final NotificationGroup NOTIFICATION_GROUP = NotificationGroup.balloonGroup("PHP Profiler");
    @NotNull
    public static final String XDEBUG_MAIN = "{main}";
    @NotNull
    public static final String ZEND_DEBUGGER_MAIN = "(main)";

    /**
     * The private constructor keeps the class from being instantiated, since every member is
     * static.
     */
    private ProfilerUtil() {
    }

    /**
     * Turns the unit into a divisor for the displayed value: SECOND divides by 1,000,000,
     * MILLISECOND by 1,000, and anything else, including null, by 1. The percentage is not
     * affected by the unit.
     */
    public static void renderRelation(
            final long part,
            final long whole,
            final ProfilerTimeMeasurementUnit timeMeasurementUnit,
            @NotNull final SimpleColoredComponent coloredComponent
    ) {
        final int base;
        if (timeMeasurementUnit == ProfilerTimeMeasurementUnit.SECOND) {
            base = 1000 * 1000;
        } else if (timeMeasurementUnit == ProfilerTimeMeasurementUnit.MILLISECOND) {
            base = 1000;
        } else {
            base = 1;
        }

        // For example, part 2,500,000 and whole 10,000,000 in SECOND display 2, because integer
        // division drops the fraction, followed by 25% in an English locale.
        renderRelation(part, whole, base, coloredComponent);
    }

    public static void renderRelation(
            final long part,
            final long whole,
            @NotNull final SimpleColoredComponent coloredComponent
    ) {
        // With a base of 1, the raw value is shown unscaled.
        renderRelation(part, whole, 1, coloredComponent);
    }

    public static void renderRelation(
            final long part,
            final long whole,
            final int base,
            @NotNull final SimpleColoredComponent coloredComponent
    ) {
        // Callers must pass a non-zero whole, and this check only fires when assertions are
        // enabled.
        assert whole != 0;
        // The scaled value comes from long division, so it truncates toward zero, and it is
        // formatted with the default locale's digit grouping.
        coloredComponent.append(
                NumberFormat.getNumberInstance().format(part / base),
                SimpleTextAttributes.REGULAR_ATTRIBUTES
        );

        // The ratio uses the unscaled part, so the percentage stays exact whatever base is used.
        // The default percent formatter multiplies by 100 and rounds to a whole percent.
        final String format = NumberFormat.getPercentInstance().format((double) part / whole);
        // Two spaces separate the gray percentage from the number appended just before it.
        coloredComponent.append("  " + format, SimpleTextAttributes.GRAY_ATTRIBUTES);
    }

    public static void showNotification(@NotNull final Project project,
                                        @NotNull final NotificationType notificationType,
                                        @NotNull final String title,
                                        @NotNull final String text) {
        // A null listener is passed, so the notification has no click handling of its own.
        NOTIFICATION_GROUP.createNotification(title, text, notificationType, null).notify(project);
    }

    public static void showErrorNotification(@NotNull final Project project, @NotNull final String title,
                                             @NotNull final String text) {
        showNotification(project, NotificationType.ERROR, title, text);
    }

    public static void showWarningNotification(@NotNull final Project project, @NotNull final String title,
                                               @NotNull final String text) {
        showNotification(project, NotificationType.WARNING, title, text);
    }

    /**
     * Opens a profiler model as an editor tab. The file has no real content, and the model travels
     * as user data under ProfilerModelWrapper.KEY, which is what makes
     * ProfilerSnapshotFileEditorProvider accept it.
     */
    public static void openProfilerSnapshot(@NotNull final Project project, @NotNull final String fileName,
                                            @NotNull final ProfilerModel profilerModel) {

        // LightVirtualFile exists only in memory, so the snapshot needs no file on disk.
        final VirtualFile virtualFile = new LightVirtualFile(
                fileName,
                ProfilerSnapshotFileType.INSTANCE,
                ""
        );
        virtualFile.putUserData(ProfilerModelWrapper.KEY, new ProfilerModelWrapper(profilerModel));
        final OpenFileDescriptor openFileDescriptor = new OpenFileDescriptor(project, virtualFile);

        // Pin the snapshot tab on the first file-opened event, then stop listening
        final MessageBusConnection messageBusConnection = project.getMessageBus().connect(project);
        // The subscription must be in place before navigate runs below, or the open event could be
        // missed. Connecting with the project as parent also ties the connection to the project's
        // lifetime.
        messageBusConnection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, new FileEditorManagerListener() {
                @Override
                public void fileOpened(FileEditorManager source, VirtualFile file) {
                    try {
                        // Matching by reference against the file created above keeps other opened
                        // files from being pinned. The finally block disconnects even if pinning
                        // throws.
                        if (file == virtualFile) {
                            final FileEditorManagerEx fileEditorManager = FileEditorManagerEx.getInstanceEx(project);
                            EditorWindow editorWindow = fileEditorManager.getCurrentWindow();
                            editorWindow.setFilePinned(virtualFile, true);
                        }
                    } finally {
                        //noinspection ConstantConditions
                        messageBusConnection.disconnect();
                    }
                }

                @Override
                public void fileClosed(FileEditorManager source, VirtualFile file) {
                }

                @Override
                public void selectionChanged(FileEditorManagerEvent event) {
                }
            });

        // Navigation and window focus touch Swing, so they run on the event dispatch thread: at
        // once if already there, otherwise queued.
        UIUtil.invokeLaterIfNeeded(new Runnable() {
            @Override
            public void run() {
                openFileDescriptor.navigate(true);
                ProjectUtil.focusProjectWindow(project, true);
            }
        });
    }

    public static PhpPathMapper createPathMapper(@NotNull Project project, @Nullable PhpServer server) {
        // A known server's mappings are preferred; without a server, the project's own mapping is
        // used.
        return server != null
                ? PhpPathMapper.create(server)
                : PhpPathMapper.create(project);
    }

    public static PhpPathMapper createPathMapper(@NotNull ProfilerViewFacade viewFacade) {
        Project project = viewFacade.getProject();
        PhpServer server = viewFacade.getServer();
        // This makes the same choice as the other overload, with the project and server taken from
        // the view facade.
        return server != null
                ? PhpPathMapper.create(server)
                : PhpPathMapper.create(project);
    }

    @Nullable
    public static String getFilePath(@Nullable final ProfilerModel.Callable callable) {
        // A null or non-source callable fails the instanceof check, so the method returns null.
        if (callable instanceof ProfilerModel.SourceCallable) {
            final ProfilerSourcePosition sourcePosition = ((ProfilerModel.SourceCallable) callable).getSourcePosition();
            return sourcePosition.getFilePath();
        } else {
            return null;
        }
    }

    @Nullable
    public static PsiFile findPsiFile(@NotNull Project project, @Nullable VirtualFile virtualFile) {
        // A missing virtual file gives null without asking PsiManager.
        return virtualFile != null ?
                PsiManager.getInstance(project).findFile(virtualFile) :
                null;
    }

    @Nullable
    public static PsiElement findElementAtLine(@NotNull final PsiFile file, final int lineNumber) {
        // The line is turned into a character offset at column 0, so the result is the leaf
        // element at the very start of that line.
        int offset = StringUtil.lineColToOffset(file.getText(), lineNumber, 0);
        return file.findElementAt(offset);
    }

    public static ProfilerFileLocator createFileLocator(@NotNull PhpPathMapper pathMapper) {
        // Adapts the mapper to ProfilerFileLocator, and each lookup goes straight to the mapper.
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

    @NotNull
    public static CallableImpl createCallable(@NotNull final String fullFunctionName,
                                              @Nullable final ProfilerSourcePosition sourcePosition) {

        // Splits on backslashes, so App\Service\Foo::bar gives [App, Service, Foo::bar]. The
        // namespace becomes [App, Service] and the last part holds the name.
        final List<String> split = StringUtil.split(fullFunctionName, "\\");

        final int lastIndex = split.size() - 1;
        final String functionName = split.get(lastIndex);
        final String[] namespace = ArrayUtil.toStringArray(split.subList(0, lastIndex));
        // The static separator :: is tried first, so Foo::bar gives class Foo and method bar; the
        // +2 skips the two-character separator.
        final int staticMemberAccessOperator = functionName.indexOf("::");

        if (staticMemberAccessOperator > -1) {
            final String className = functionName.substring(0, staticMemberAccessOperator);
            final String methodName = functionName.substring(staticMemberAccessOperator + 2);

            final MethodCallable callable = new MethodCallable(methodName, className, namespace, sourcePosition);
            return callable;
        } else {
            // The instance separator -> is handled the same way, so Foo->baz gives class Foo and
            // method baz.
            final int dynamicMemberAccessOperator = functionName.indexOf("->");
            if (dynamicMemberAccessOperator > -1) {
                final String className = functionName.substring(0, dynamicMemberAccessOperator);
                final String methodName = functionName.substring(dynamicMemberAccessOperator + 2);

                final MethodCallable callable = new MethodCallable(methodName, className, namespace, sourcePosition);
                return callable;
            } else {
                // A name with neither separator, such as strlen, becomes a plain function, with an
                // empty namespace when it had no backslash.
                final FunctionCallable callable = new FunctionCallable(functionName, namespace, sourcePosition);
                return callable;
            }
        }
    }
}
