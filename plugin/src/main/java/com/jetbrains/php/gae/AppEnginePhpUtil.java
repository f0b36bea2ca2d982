/*
 * Stateless static helpers for App Engine for PHP. They validate the SDK and Python paths by
 * checking that files exist on disk, and find the folder that holds app.yaml inside a module's
 * content roots. They also join paths with forward slashes and set the PHP include path to the
 * SDK's php/sdk folder. The only project setting they change is the include path set by
 * initAppEngineModuleLibrary.
 */
package com.jetbrains.php.gae;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Processor;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppEnginePhpUtil {
    @NonNls
    public static final String DEV_APPSERVER = "dev_appserver.py";
    @NonNls
    public static final String APP_CFG = "appcfg.py";
    @NonNls
    public static final String APP_YAML = "app.yaml";
    public static final String PYTHONUNBUFFERED = "PYTHONUNBUFFERED";
    public static final String CURR_FOLDER = ".";
    public static final String MAIN_PHP = "main.php";

    /**
     * A folder is accepted when it is not blank and holds entries named dev_appserver.py, google
     * and php; only existence is checked, so any of them may be a file or a folder.
     */
    public static boolean isAppEngineSdkFolder(String sdkFolder) {
        return !StringUtil.isEmptyOrSpaces(sdkFolder)
               && new File(sdkFolder, DEV_APPSERVER).exists()
               && new File(sdkFolder, "google").exists()
               && new File(sdkFolder, "php").exists()
                ;
    }

    public static boolean isValidPythonPath(String pythonPath) {
        return !StringUtil.isEmptyOrSpaces(pythonPath) && new File(pythonPath).exists();
    }

    private AppEnginePhpUtil() {
    }

    /**
     * Walks the content roots in order and returns the presentable path of the folder holding the
     * first app.yaml found, or null when no root holds one.
     */
    @Nullable
    public static String findRoot(Module module) {
        VirtualFile[] contentRoots = ModuleRootManager.getInstance(module).getContentRoots();
        for (VirtualFile contentRoot : contentRoots) {
            ConfigFileFinder fileFinder = new ConfigFileFinder();
            VfsUtil.processFilesRecursively(contentRoot, fileFinder);
            VirtualFile configFile = fileFinder.myConfigFile;
            if (configFile != null) {
                return configFile.getParent().getPresentableUrl();
            }
        }
        return null;
    }

    private static class ConfigFileFinder implements Processor<VirtualFile> {
        private VirtualFile myConfigFile;

        public boolean process(VirtualFile t) {
            if (!t.isDirectory() && APP_YAML.equals(t.getName())) {
                myConfigFile = t;
                // Returning false stops the recursive walk at the first app.yaml, so any later one
                // in traversal order is ignored.
                return false;
            }
            return true;
        }
    }

    /**
     * Adds a slash only when the root lacks one: "C:\sdk\" with "appcfg.py" gives
     * "C:/sdk/appcfg.py", and "/opt/sdk" gives "/opt/sdk/appcfg.py".
     */
    public static String buildSystemIndependentPath(@NotNull final String rootPath, @NotNull final String relativePath) {
        String rootPathIN = FileUtil.toSystemIndependentName(rootPath);
        return rootPathIN + (rootPathIN.endsWith("/") ? "" : "/") + FileUtil.toSystemIndependentName(relativePath);
    }

    /**
     * Only null or empty is rejected, so an id made only of spaces passes.
     */
    public static boolean isAppIdValid(String appId) {
        return !StringUtil.isEmpty(appId);
    }

    /**
     * When the SDK has no php/sdk folder, or the path can't be resolved, the include path is left
     * unchanged.
     */
    public static void initAppEngineModuleLibrary(Module module, String sdkFolder) {
        final List<String> paths = getAppEngineLibraryPaths(sdkFolder);
        if (paths != null && !paths.isEmpty()) {
            PhpProjectConfigurationFacade.getInstance(module.getProject()).setIncludePath(paths);
        }
    }

    @Nullable
    private static List<String> getAppEngineLibraryPaths(String sdkFolder) {
        if (StringUtil.isEmpty(sdkFolder)) return null;
        // The refresh makes the virtual file system pick up an SDK folder created after the IDE
        // last scanned the disk.
        final VirtualFile location = LocalFileSystem.getInstance().refreshAndFindFileByPath(sdkFolder);
        if (location == null) return null;
        final VirtualFile sdk = VfsUtil.findRelativeFile(location, "php", "sdk");
        if (sdk == null) return null;
        return Collections.singletonList(sdk.getPath());
    }

}
