/*
 * Builds the settings page for one PHP server: the server form, plus a shared checkbox in the
 * top-right corner. isModified reports a change when the form changed, when the server's
 * deployment server id differs from the one captured at construction, or when the checkbox differs
 * from the last applied shared state. apply writes the form first and then stores the shared flag
 * through the project configuration facade.
 */
package com.jetbrains.php.config.servers;

import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.components.JBCheckBox;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.ui.PhpConfigurableItem;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpServerConfigurable extends PhpConfigurableItem
{
    private final PhpServerConfigurableForm myConfigurableForm;
    private final JBCheckBox mySharedCheckBox;
    private final Project myProject;
    private final PhpServer myServer;
    /**
     * Shared state captured at construction and updated on apply. isModified and reset compare against this value.
     */
    private boolean myOldIsSelected;
    /**
     * Captured once at construction, and apply never updates it, so isModified always compares
     * against this original id.
     */
    private final String myDeploymentServerId;

    public PhpServerConfigurable(@NotNull Project project, @NotNull PhpServer server)
    {
        myProject = project;
        myServer = server;
        myDeploymentServerId = myServer.getDeploymentServerId();
        myOldIsSelected = PhpProjectConfigurationFacade.getInstance(project).isSharedServer(server);
        myConfigurableForm = new PhpServerConfigurableForm(project, server, true);
        mySharedCheckBox = new JBCheckBox(PhpBundle.message("PhpServerConfigurable.shared"));
        mySharedCheckBox.setSelected(myOldIsSelected);
    }

    public JComponent createComponent()
    {
        return myConfigurableForm.createComponent();
    }

    protected JComponent createTopRightComponent()
    {
        return mySharedCheckBox;
    }

    public boolean isModified()
    {
        if (myConfigurableForm.isModified())
        {
            return true;
        }

        // StringUtil.equals treats two nulls as equal, so a server that has no deployment id
        // before or after is not reported as modified.
        if (!StringUtil.equals(myDeploymentServerId, myServer.getDeploymentServerId()))
        {
            return true;
        }

        if (mySharedCheckBox.isSelected() != myOldIsSelected)
        {
            return true;
        }
        return false;
    }

    public void apply() throws ConfigurationException
    {
        myConfigurableForm.apply();
        // The form is applied first. If it throws ConfigurationException, the shared flag and
        // myOldIsSelected stay unchanged.
        PhpProjectConfigurationFacade.getInstance(myProject).setSharedServer(myServer, mySharedCheckBox.isSelected());
        // After this update, isModified no longer counts the checkbox as changed until the user
        // toggles it again.
        myOldIsSelected = mySharedCheckBox.isSelected();
    }

    public void reset()
    {
        myConfigurableForm.reset();
        // This restores the shared state last applied (or from construction time), not the facade's current value.
        mySharedCheckBox.setSelected(myOldIsSelected);
    }

    @Nls
    public String getDisplayName()
    {
        return "Server";
    }

    @Override
    public String getHelpTopic()
    {
        return null;
    }

    public void disposeUIResources()
    {
    }
}
