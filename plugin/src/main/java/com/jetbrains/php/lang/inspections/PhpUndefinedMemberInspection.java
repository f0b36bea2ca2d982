/*
 * Shared base for undefined-member inspections. It holds the switch that lets subclasses lower the
 * severity of reports on classes with magic handlers, and it builds the settings panel that edits
 * that switch. It also provides the lookup that finds such handlers. The panel's checkbox writes
 * straight back into the owning inspection's DOWNGRADE_SEVERITY field whenever its state changes.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.awt.Insets;
import java.util.Collection;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;

public abstract class PhpUndefinedMemberInspection extends PhpInspection {
    /**
     * Off by default; read through isDowngradeSeverity and written by the options checkbox.
     */
    public boolean DOWNGRADE_SEVERITY = false;

    @NotNull
    public String[] getGroupPath() {
        return GROUP_PATH_UNDEFINED;
    }

    public boolean isDowngradeSeverity() {
        return DOWNGRADE_SEVERITY;
    }

    @Override
    public JComponent createOptionsPanel() {
        // A new panel, seeded from the current field value, is built on every call.
        return new OptionsPanel().getComponent();
    }

    /**
     * Checks every class indexed under each of the type's names and returns true at the first one
     * whose method with this name has a known containing class other than the helper class below.
     * An empty type or no match returns false.
     */
    public static boolean hasMagic(PhpType types, PhpIndex manager, String name) {
        for (String type : types.getTypes()) {
            Collection<PhpClass> result = manager.getClassesByFQN(type);
            for (PhpClass phpClass : result) {
                Method method = phpClass.findMethodByName(name);
                if (method != null) {
                    PhpClass containingClass = method.getContainingClass();

                    // Methods whose containing class is unknown or is this helper class are
                    // skipped, and the search goes on.
                    if (containingClass != null && !"\\___PHPSTORM_HELPERS\\object".equals(containingClass.getFQN())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Inner (non-static) class, so each panel is tied to the inspection instance that created it.
     */
    public class OptionsPanel {
        private JPanel myOptionsPanel;
        private JCheckBox myDowngradeSeverity;

        public OptionsPanel() {
            // setupUI must run first because it creates the checkbox; the checkbox's initial false
            // is then replaced by the field's value.
            setupUI();
            myDowngradeSeverity.setSelected(DOWNGRADE_SEVERITY);
            myDowngradeSeverity.getModel().addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // Written on every model change, so the setting follows the checkbox with no
                    // separate apply step.
                    PhpUndefinedMemberInspection.this.DOWNGRADE_SEVERITY = myDowngradeSeverity.isSelected();
                }
            });
        }

        public JPanel getComponent() {
            return myOptionsPanel;
        }

        private void setupUI() {
            JPanel panel = new JPanel();
            myOptionsPanel = panel;
            panel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
            JCheckBox box = new JCheckBox();
            myDowngradeSeverity = box;
            // The bundle text may carry & mnemonic markers, which loadButtonText strips.
            loadButtonText(box,
                    ResourceBundle.getBundle("messages/PhpBundle").getString("inspection.undefined.member.downgrade"));
            box.setSelected(false);
            panel.add(box, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
            panel.add(new Spacer(), new GridConstraints(1, 0, 1, 1, 0, 2, 1, 6, null, null, null));
        }

        public JComponent getRootComponent() {
            return myOptionsPanel;
        }

        // '&' marks the mnemonic character, "&&" is a literal ampersand
        private void loadButtonText(AbstractButton button, String text) {
            // Only the first single & sets the mnemonic, recorded at its position in the stripped
            // text, and a trailing & is dropped. Examples: "&Downgrade" shows "Downgrade" with D
            // at index 0, "A&&B" shows "A&B" with no mnemonic, and "&a&b" shows "ab" with mnemonic
            // a.
            StringBuffer buffer = new StringBuffer();
            boolean haveMnemonic = false;
            char mnemonic = '\0';
            int mnemonicIndex = -1;
            for (int index = 0; index < text.length(); index++) {
                if (text.charAt(index) == '&') {
                    index++;
                    if (index == text.length()) {
                        break;
                    }
                    if (!haveMnemonic && text.charAt(index) != '&') {
                        haveMnemonic = true;
                        mnemonic = text.charAt(index);
                        mnemonicIndex = buffer.length();
                    }
                }
                buffer.append(text.charAt(index));
            }
            button.setText(buffer.toString());
            if (haveMnemonic) {
                button.setMnemonic(mnemonic);
                button.setDisplayedMnemonicIndex(mnemonicIndex);
            }
        }
    }
}
