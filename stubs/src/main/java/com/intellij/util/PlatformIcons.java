// Stand-in for the IDE platform's PlatformIcons constants: stock icons, all blank here.
package com.intellij.util;

import com.intellij.util.ui.EmptyIcon;

import javax.swing.Icon;

/**
 * Every icon here is the same blank 16 by 16 EmptyIcon, where the platform gives a drawn image for
 * each constant.
 */
public interface PlatformIcons {
  Icon ABSTRACT_CLASS_ICON = EmptyIcon.create(16);
  Icon ANONYMOUS_CLASS_ICON = EmptyIcon.create(16);
  Icon CLASS_INITIALIZER = EmptyIcon.create(16);
  Icon COPY_ICON = EmptyIcon.create(16);
  Icon EDIT_IN_SECTION_ICON = EmptyIcon.create(16);
  Icon ENUM_ICON = EmptyIcon.create(16);
  Icon EXCEPTION_CLASS_ICON = EmptyIcon.create(16);
  Icon EXCLUDED_FROM_COMPILE_ICON = EmptyIcon.create(16);
  Icon FIELD_ICON = EmptyIcon.create(16);
  Icon FOLDER_ICON = EmptyIcon.create(16);
  Icon FUNCTION_ICON = EmptyIcon.create(16);
  Icon LIBRARY_ICON = EmptyIcon.create(16);
  Icon MODULES_SOURCE_FOLDERS_ICON = EmptyIcon.create(16);
  Icon MODULES_TEST_SOURCE_FOLDER = EmptyIcon.create(16);
  Icon PUBLIC_ICON = EmptyIcon.create(16);
  Icon SYNCHRONIZE_ICON = EmptyIcon.create(16);
  Icon UP_DOWN_ARROWS = EmptyIcon.create(16);
  Icon VARIABLE_WRITE_ACCESS = EmptyIcon.create(16);
  Icon WARNING_INTRODUCTION_ICON = EmptyIcon.create(16);
  Icon WEB_ICON = EmptyIcon.create(16);
  Icon XML_TAG_ICON = EmptyIcon.create(16);
}
