// Stand-in for the IDE platform's TransientCodeStyleSettings: code style settings made for one file, which modifiers may change.
package com.intellij.psi.codeStyle.modifier;

import com.intellij.psi.codeStyle.CodeStyleSettings;

public class TransientCodeStyleSettings extends CodeStyleSettings {
}
