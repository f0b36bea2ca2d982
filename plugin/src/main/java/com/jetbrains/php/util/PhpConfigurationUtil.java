/*
 * Helpers for settings forms. The isModified overloads compare a Swing control with a stored
 * value, and reset writes a stored flag back into a checkbox. serializePath and deserializePath
 * convert path separators between the stored and the displayed form. downloadFile and
 * setUpDownloadLink fetch a single file through the platform download service and put its location
 * into a text field.
 */
package com.jetbrains.php.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.util.download.DownloadableFileDescription;
import com.intellij.util.download.DownloadableFileService;
import com.intellij.util.download.FileDownloader;

import java.util.Collections;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpConfigurationUtil {

    private PhpConfigurationUtil() {
      // cannot be initialized
    }
    
    public static boolean isModified(@NotNull JTextField textField, @Nullable String value) {
        // Empty text counts as no value: text "" against null is unmodified, while text "" against
        // "" is reported as modified, because the stored side is not nullized.
        String s = StringUtil.nullize(textField.getText());
        if (s == null) {
            return value != null;
        }
        return !s.equals(value);
    }

    public static boolean isModified(@NotNull TextFieldWithBrowseButton textFieldWithBrowseButton, @Nullable String value) {
        return isModified(textFieldWithBrowseButton.getTextField(), value);
    }

    public static boolean isModified(@NotNull JCheckBox checkBox, boolean value) {
        return checkBox.isSelected() != value;
    }

    public static void reset(@NotNull JCheckBox jCheckBox, boolean value) {
        jCheckBox.setSelected(value);
    }

    @Nullable
    public static String serializePath(@Nullable String path) {
        // Paths are stored with system-independent separators; deserializePath is the inverse for
        // display, and both pass null through.
        return path != null ? FileUtil.toSystemIndependentName(path) : null;
    }

    @Nullable
    public static String deserializePath(@Nullable String path) {
        return path != null ? FileUtil.toSystemDependentName(path) : null;
    }

    @Nullable
    public static VirtualFile downloadFile(@Nullable Project project, @Nullable JComponent form, @Nullable String prefix, @NotNull String url, @NotNull String name) {
        DownloadableFileService service = DownloadableFileService.getInstance();
        DownloadableFileDescription description = service.createFileDescription(url, name);
        FileDownloader downloader = service.createDownloader(Collections.singletonList(description), project, form, name);
        // Without a prefix the downloader keeps its default target directory; with one, the file
        // goes into that directory.
        if (prefix != null) {
            downloader = downloader.toDirectory(prefix);
        }
        VirtualFile[] virtualFiles = downloader.download();
        // Only a result of exactly one file counts as success; a null, empty or multi-file result
        // gives null.
        if (virtualFiles != null && virtualFiles.length == 1) {
            return virtualFiles[0];
        }
        return null;
    }

    public static void setUpDownloadLink(@Nullable final Project project, @NotNull final String downloadUrl, @NotNull final String fileName, @NotNull HyperlinkLabel link, final @NotNull TextFieldWithBrowseButton textField, @Nullable final JPanel mainPanel) {
        link.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent e) {
                     // Every hyperlink event starts a download into the default directory; if no
                     // single file comes back, the text field is left as it was.
                     VirtualFile file = downloadFile(project, mainPanel, null, downloadUrl, fileName);
                     if (file == null) {
                         return;
                     }
                     textField.setText(file.getPresentableUrl());
            }
        });
    }
}
