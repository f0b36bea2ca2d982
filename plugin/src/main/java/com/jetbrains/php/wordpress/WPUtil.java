/*
 * Static helpers for the WordPress plugin settings: they check that a configured path is a local
 * directory holding wp-admin and wp-includes, report that check as a dialog message or a settings
 * verdict, post notifications in the "WordPress" group, and request an index rebuild when support
 * is switched on. validateWPFolder and isValid both route through the private folder check; the
 * notification and reindex helpers stand alone.
 */
package com.jetbrains.php.wordpress;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.ID;
import com.jetbrains.php.wordpress.settings.WPDataService;

import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public final class WPUtil {
	private WPUtil() {
		
	}

	/**
	 * Blank, unresolvable or non-directory paths fail early; the final test only requires that
	 * both child entries exist.
	 */
	private static boolean isWPFolderValid(String value) {
		if (StringUtil.isEmptyOrSpaces(value)) {
			return false;
		}

		VirtualFile dir = LocalFileSystem.getInstance().findFileByPath(value);
		if (dir == null || !dir.isDirectory()) {
			return false;
		}
		return
			VfsUtil.findRelativeFile(dir, "wp-admin") != null &&
			VfsUtil.findRelativeFile(dir, "wp-includes") != null;
	}

	/**
	 * Null means the folder passed, so callers treat any non-null text as the error to show.
	 */
	public static @Nullable @NlsContexts.DialogMessage String validateWPFolder(String directory) {
		return isWPFolderValid(directory) ? null : WPBundle.message("wp.settings.validate.directory.message");
	}

	public static boolean isValid(WPDataService.State state) {
		// A disabled state counts as valid, so its path is never checked.
		if (!state.isEnabled()) {
			return true;
		}
		return isWPFolderValid(state.getWPPath());
	}

	public static void notifyGlobally(
		@Nullable Project project,
		@NlsContexts.NotificationTitle String title,
		@NlsContexts.NotificationContent String content,
		NotificationType type,
		Function<Notification, AnAction>... actions
	) {
		Notification notification = new Notification("WordPress", title, content, type);
		// Each factory gets the notification being built, letting the created action refer back to
		// it.
		for (var action: actions) {
			notification.addAction(action.apply(notification));
		}
		notification.setSuggestionType(true);
		notification.notify(project);
	}

	public static void reindexIfNeeded(ID<?, ?> indexId, WPDataService.State newState, WPDataService.State oldState) {
		// A rebuild is requested only on the switch from disabled to enabled; disabling, or saving
		// while already enabled, does nothing.
		if (newState.isEnabled() && !oldState.isEnabled()) {
			FileBasedIndex.getInstance().requestRebuild(indexId);
		}
	}
}
