package com.jetbrains.php.tools.quality;

import com.intellij.execution.ExecutionException;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.BalloonBuilder;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.table.JBTable;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class QualityToolConfigurable implements Configurable, SearchableConfigurable
{
	TextFieldWithBrowseButton myToolPathField;
	private JButton myValidateButton;
	private JPanel myTopPanel;
	private JTextField myMessagesPerFile;
	private JTextField myTimeoutField;
	private JBLabel myToolPathLabel;
	JBTable myBlackListTable;
	private JPanel myBlackListToolbarPanel;

	private final QualityToolConfiguration myConfiguration;
	QualityToolBlackList.BlackListTableModel myBlackListTableModel;

	public QualityToolConfigurable(QualityToolConfiguration configuration, @Nullable QualityToolBlackList blackList)
	{
		setupUI();
		final DefaultActionGroup group = new DefaultActionGroup();
		final JComponent toolBar = ActionManager.getInstance().createActionToolbar("unknown", group, true).getComponent();
		final AnAction removeAction = new AnAction("Remove file(s) from the list", null, AllIcons.General.Remove)
		{
			@Override
			public void actionPerformed(AnActionEvent e)
			{
				removeSelectedFilesFromBlackList();
			}
		};
		group.add(removeAction);
		final AnAction clearAction = new AnAction("Clean the list", null, AllIcons.Actions.Delete)
		{
			@Override
			public void actionPerformed(AnActionEvent e)
			{
				if(myBlackListTableModel != null)
				{
					myBlackListTableModel.clear();
				}
			}
		};
		group.add(clearAction);
		myBlackListToolbarPanel.add(toolBar, BorderLayout.CENTER);
		myConfiguration = configuration;
		myToolPathField.setText(myConfiguration.getToolPath());

		myValidateButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				QualityToolConfigurable.this.validateConfiguration(myToolPathField.getText());
			}
		});
		myMessagesPerFile.setMinimumSize(new Dimension(30, 0));
		myToolPathLabel.setText(getToolName() + " (" + getToolLauncherName() + ") path:");

		if(blackList != null)
		{
			myBlackListTableModel = blackList.createTableModel();
			myBlackListTable.setModel(myBlackListTableModel);
		}
		else
		{
			myBlackListTable.setVisible(false);
		}
	}

	public JComponent createComponent()
	{
		return myTopPanel;
	}

	public boolean isModified()
	{
		return !myConfiguration.getToolPath().equals(myToolPathField.getText())
				|| myConfiguration.getMaxMessagesPerFile() != getMaxMessagesPerFile() || myConfiguration.getTimeout() != getTimeout()
				|| myBlackListTableModel != null && myBlackListTableModel.isModified();
	}

	public void apply() throws ConfigurationException
	{
		myConfiguration.setToolPath(myToolPathField.getText());
		myConfiguration.setMaxMessagesPerFile(getMaxMessagesPerFile());
		myConfiguration.setTimeout(getTimeout());
		if(myBlackListTableModel != null)
		{
			myBlackListTableModel.commit();
		}
	}

	public void reset()
	{
		myMessagesPerFile.setText(Integer.toString(myConfiguration.getMaxMessagesPerFile()));
		myToolPathField.setText(myConfiguration.getToolPath());
		myTimeoutField.setText(Integer.toString(myConfiguration.getTimeout() / 1000));
		if(myBlackListTableModel != null)
		{
			myBlackListTableModel.reset();
		}
	}

	public void disposeUIResources()
	{
	}

	public Runnable enableSearch(String option)
	{
		return null;
	}

	private void createUIComponents()
	{
		myToolPathField = new ToolPathField();
	}

	// Runs tool to validate configuration, returns true if configuration is OK
	final boolean validateConfiguration(final String toolPath)
	{
		myToolPathField.setEnabled(true);
		myValidateButton.setEnabled(false);
		final QualityToolMessageProcessor messageProcessor = new QualityToolMessageProcessor(1)
		{
			private final StringBuilder messageBuf = new StringBuilder();

			@Override
			public void parseLine(String line)
			{
				messageBuf.append(line);
			}

			@Override
			public void done()
			{
				addInternalMessage(1, messageBuf.toString());
			}

			@Override
			protected QualityToolType getQualityToolType()
			{
				// As QualityToolMessageProcessor.createBufferingProcessor: this run checks no file.
				return null;
			}
		};
		ProgressManager.getInstance().run(new Task.Modal(null, "Validating...", false)
		{
			public void run(@NotNull ProgressIndicator progressIndicator)
			{
				try
				{
					QualityToolProcessHandler.runToolProcess(toolPath, myConfiguration, messageProcessor, "--version");
				}
				catch(ExecutionException e)
				{
					messageProcessor.addInternalMessage(1, e.getMessage());
				}
			}
		});
		myValidateButton.setEnabled(true);
		final QualityToolMessage message = messageProcessor.getInternalErrorMessage();
		if(message != null)
		{
			String messageText = message.getMessageText();
			if(isValidMessage(messageText))
			{
				showStatus(myToolPathField, messageText, MessageType.INFO);
				return true;
			}
			else
			{
				showStatus(myToolPathField, messageText, MessageType.ERROR);
			}
		}
		else
		{
			showStatus(myToolPathField, "Can not run " + getToolName(), MessageType.ERROR);
		}
		return false;
	}

	protected abstract String getToolName();

	protected abstract String getToolLauncherName();

	protected abstract boolean isValidMessage(String messageString);

	protected abstract boolean isValidToolFile(VirtualFile file);

	private class ToolPathField extends TextFieldWithBrowseButton
	{
		private ToolPathField()
		{
			FileChooserDescriptor chooserDescriptor = new FileChooserDescriptor(true, false, false, false, false, false)
			{
				@Override
				public boolean isFileVisible(VirtualFile file, boolean showHiddenFiles)
				{
					return file.isDirectory() || isValidToolFile(file);
				}
			};
			addBrowseFolderListener(getToolLauncherName() + " location", "Choose a valid " + getToolLauncherName() + " launcher", null, chooserDescriptor);
		}
	}

	private static void showStatus(final Component component, String message, MessageType messageType)
	{
		BalloonBuilder builder = JBPopupFactory.getInstance().createHtmlTextBalloonBuilder(message, messageType.getDefaultIcon(),
				messageType.getPopupBackground(), null);

		builder.setFadeoutTime(1500);
		final Balloon balloon = builder.createBalloon();
		final Rectangle rect = component.getBounds();

		final Point p = new Point(rect.x, rect.y + rect.height);
		final RelativePoint point = new RelativePoint(component, p);
		balloon.show(point, Balloon.Position.below);

		Disposer.register(ProjectManager.getInstance().getDefaultProject(), balloon);
	}

	private int getMaxMessagesPerFile()
	{
		final String stringValue = myMessagesPerFile.getText();
		int oldValue = myConfiguration.getMaxMessagesPerFile();
		int newValue = oldValue;
		try
		{
			newValue = Integer.parseInt(stringValue);
		}
		catch(NumberFormatException ignore)
		{
		}
		if(newValue >= 1 && newValue <= 100)
		{
			return newValue;
		}
		return oldValue;
	}

	private int getTimeout()
	{
		final String stringValue = myTimeoutField.getText();
		int oldValue = myConfiguration.getTimeout() / 1000;
		int newValue = oldValue;
		try
		{
			newValue = Integer.parseInt(stringValue);
		}
		catch(NumberFormatException ignore)
		{
		}
		if(newValue >= 1 && newValue <= 30)
		{
			return newValue * 1000;
		}
		return oldValue * 1000;
	}

	final void removeSelectedFilesFromBlackList()
	{
		if(myBlackListTableModel != null)
		{
			myBlackListTableModel.removeAll(myBlackListTable.getSelectedRows());
		}

	}

	/**
	 * Method generated by IntelliJ IDEA GUI Designer
	 * >>> IMPORTANT!! <<<
	 * DO NOT edit this method OR call it in your code!
	 *
	 * @noinspection ALL
	 */
	private void setupUI()
	{
		createUIComponents();
		myTopPanel = new JPanel();
		myTopPanel.setLayout(new GridLayoutManager(7, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
		final JPanel panel1 = new JPanel();
		panel1.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
		myTopPanel.add(panel1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		panel1.add(myToolPathField, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(200, -1), null));
		myValidateButton = new JButton();
		myValidateButton.setText("Validate");
		panel1.add(myValidateButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		final Spacer spacer1 = new Spacer();
		panel1.add(spacer1, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
				GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
		final Spacer spacer2 = new Spacer();
		myTopPanel.add(spacer2, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
				GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
		final Spacer spacer3 = new Spacer();
		myTopPanel.add(spacer3, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
				GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
		myToolPathLabel = new JBLabel();
		myToolPathLabel.setText("Tool path:");
		myTopPanel.add(myToolPathLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		final JLabel label1 = new JBLabel();
		label1.setText("Maximum number of messages per file [1...100]:");
		myTopPanel.add(label1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		final JPanel panel2 = new JPanel();
		panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
		myTopPanel.add(panel2, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		myMessagesPerFile = new JTextField();
		panel2.add(myMessagesPerFile, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
				GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(30, -1), null));
		final Spacer spacer4 = new Spacer();
		panel2.add(spacer4, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
				GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
		final JPanel panel3 = new JPanel();
		panel3.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
		myTopPanel.add(panel3, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		myTimeoutField = new JTextField();
		panel3.add(myTimeoutField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
				GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(30, -1), null));
		final Spacer spacer5 = new Spacer();
		panel3.add(spacer5, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
				GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
		final JLabel label2 = new JBLabel();
		label2.setText("Tool process timeout, sec [1...30]:");
		myTopPanel.add(label2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		final JLabel label3 = new JLabel();
		label3.setText("Ignored files:");
		myTopPanel.add(label3, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null));
		final JScrollPane scrollPane1 = new JBScrollPane();
		myTopPanel.add(scrollPane1, new GridConstraints(5, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
		myBlackListTable = new JBTable();
		scrollPane1.setViewportView(myBlackListTable);
		myBlackListToolbarPanel = new JPanel();
		myBlackListToolbarPanel.setLayout(new BorderLayout(0, 0));
		myTopPanel.add(myBlackListToolbarPanel, new GridConstraints(4, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent getRootComponent()
	{
		return myTopPanel;
	}
}
