// Stand-in for the IDE platform's Kotlin component builders: a text field with a browse button; no chooser is shown.
package com.intellij.ui.components

import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.vfs.VirtualFile

fun textFieldWithBrowseButton(project: Project?, descriptor: FileChooserDescriptor,
                              fileChosen: ((chosenFile: VirtualFile) -> String)? = null): TextFieldWithBrowseButton = TextFieldWithBrowseButton()
