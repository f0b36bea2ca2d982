/*
 * Shows a combo box with a browse button that lists PHP interpreters by name. reset() collects the
 * names of all interpreters from PhpInterpretersManager and passes them to setModel, which
 * rebuilds the list with the chosen entry first. Each entry is a MyRegularNamedItem that looks up
 * its PHP version once, when it is built, and draws itself through the custom cell renderer. Every
 * action on the inner combo box is passed on as a ChangeEvent to listeners added with
 * addChangeListener.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.openapi.ui.ComboBox;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.ComboboxWithBrowseButton;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.EventDispatcher;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.phpInfo.PhpInfo;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.JList;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpInterpreterComboBox extends ComboboxWithBrowseButton
{
	/**
	 * Turns each interpreter into its name so that reset can build a set of names.
	 */
	private static final Function<PhpInterpreter, String> GET_NAME_FUNCTION = new Function<PhpInterpreter, String>()
	{
		@Override
		public String fun(final PhpInterpreter interpreter)
		{
			return interpreter.getName();
		}
	};
	/**
	 * Delivers change events to every listener added through addChangeListener.
	 */
	private final EventDispatcher<ChangeListener> myEventDispatcher = EventDispatcher.create(ChangeListener.class);
	private boolean myAllowNoItem = true;
	private String myNoItemText = "no item";

	public PhpInterpreterComboBox()
	{
		super(new ComboBox());
		setNoItemText("<no interpreter>");
		// Only MyNamedItem values draw anything, so any other value leaves the cell empty.
		getComboBox().setRenderer(new ColoredListCellRenderer()
		{
			@Override
			protected void customizeCellRenderer(final JList list, final Object value, final int index, final boolean selected, final boolean hasFocus)
			{
				if(value instanceof MyNamedItem)
				{
					((MyNamedItem) value).render(this);
				}
			}
		});
		// Each action event from the inner combo box is sent on as a ChangeEvent, whatever caused
		// it.
		getComboBox().addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				fireChanged();
			}
		});
		// Sets the width to 200 pixels and keeps the preferred height the component already
		// computed.
		setPreferredSize(new Dimension(200, getPreferredSize().height));
	}

	public boolean isNoItemAllowed()
	{
		return myAllowNoItem;
	}

	public void setNoItemAllowed(final boolean allowNoServer)
	{
		myAllowNoItem = allowNoServer;
	}

	public void setNoItemText(@NotNull final String text)
	{
		assert (text != null);
		myNoItemText = text;
	}

	public String getNoItemText()
	{
		return myNoItemText;
	}

	@Nullable
	public String getSelectedItemName()
	{
		// The "no item" entry has a null name, so selecting it also returns null here.
		final Object selectedItem = getComboBox().getSelectedItem();
		if(!(selectedItem instanceof PhpInterpreterComboBox.MyNamedItem))
		{
			return null;
		}

		final PhpInterpreterComboBox.MyNamedItem namedItem = (PhpInterpreterComboBox.MyNamedItem) selectedItem;
		return namedItem.getName();
	}

	public void reset()
	{
		// Rebuilds the list from the current interpreters and keeps the current selection by name.
		reset(getSelectedItemName());
	}

	public void reset(@Nullable final String selectedItemName)
	{
		setModel(ContainerUtil.map2Set(PhpInterpretersManager.getInstance().getInterpreters(), GET_NAME_FUNCTION), selectedItemName);
	}

	public void setModel(@NotNull final Set<String> items, @Nullable final String selectedItem)
	{
		// When "no item" is not allowed, the entry is drawn in error colours.
		final PhpInterpreterComboBox.MyNamedItem noItem = isNoItemAllowed() ? new MyRegularNamedItem(null) : new MyRegularNamedItem(null,
				SimpleTextAttributes.ERROR_ATTRIBUTES);
		// Example: items {a, b}, selectedItem "c", "no item" allowed gives [c in error colours,
		// <no interpreter>, a, b]. With selectedItem null it gives [<no interpreter>, a, b].
		final LinkedList<PhpInterpreterComboBox.MyNamedItem> myItems = new LinkedList<PhpInterpreterComboBox.MyNamedItem>();
		final PhpInterpreterComboBox.MyNamedItem selected;

		if(selectedItem != null)
		{
			// a selected name that is no longer among the known interpreters is shown as an error
			selected = items.contains(selectedItem) ? new PhpInterpreterComboBox.MyRegularNamedItem(selectedItem) : new PhpInterpreterComboBox.MyRegularNamedItem(
					selectedItem, SimpleTextAttributes.ERROR_ATTRIBUTES);

			if(isNoItemAllowed())
			{
				myItems.add(noItem);
			}
		}
		else
		{
			selected = noItem;
		}

		myItems.addFirst(selected);

		for(final String name : items)
		{
			// Skips the selected name, which is already at the head of the list, so it does not
			// appear twice.
			if(!name.equals(selectedItem))
			{
				myItems.add(new PhpInterpreterComboBox.MyRegularNamedItem(name));
			}
		}
		getComboBox().setModel(new CollectionComboBoxModel(myItems, selected));
		getComboBox().setSelectedItem(selected);
	}

	public void addChangeListener(final ChangeListener listener)
	{
		myEventDispatcher.addListener(listener, this);
	}

	private void fireChanged()
	{
		myEventDispatcher.getMulticaster().stateChanged(new ChangeEvent(this));
	}

	private class MyRegularNamedItem extends PhpInterpreterComboBox.MyNamedItem
	{
		private final String myName;
		private final SimpleTextAttributes myAttributes;
		private final String myPhpVersion;

		protected MyRegularNamedItem(@Nullable final String name, @NotNull final SimpleTextAttributes attributes)
		{
			myName = name;
			myAttributes = attributes;
			// The version is read only once, here, so later changes in the cache show up only
			// after the model is rebuilt.
			final PhpInfo phpInfo = name == null ? null : PhpInterpretersPhpInfoCache.getInstance().getPhpInfo(name);
			myPhpVersion = phpInfo != null ? phpInfo.getVersion() : null;
		}

		protected MyRegularNamedItem(@Nullable final String name)
		{
			this(name, SimpleTextAttributes.REGULAR_ATTRIBUTES);
		}

		@Nullable
		@Override
		public String getName()
		{
			return myName;
		}

		@Override
		public void render(@NotNull final SimpleColoredComponent wrapper)
		{
			final String name = myName;
			final String phpVersion = myPhpVersion;
			final SimpleTextAttributes attributes = myAttributes;

			// A null name marks the "no item" entry, which shows the configurable no-item text.
			if(name == null)
			{
				wrapper.append(getNoItemText(), attributes);
			}
			else
			{
				if(phpVersion != null)
				{
					wrapper.append(name, attributes);
					wrapper.append(" ");
					wrapper.append("(" + phpVersion + ")", SimpleTextAttributes.GRAY_ATTRIBUTES);
				}
				else
				{
					// A name with no known PHP version is always drawn in error colours, whatever
					// attributes the item was given.
					wrapper.append(name, SimpleTextAttributes.ERROR_ATTRIBUTES);
				}
			}
		}
	}

	/**
	 * Contract for list entries: a null name stands for the "no item" entry, and render writes the
	 * entry's text into the cell.
	 */
	protected static abstract class MyNamedItem
	{
		@Nullable
		public abstract String getName();

		public abstract void render(@NotNull final SimpleColoredComponent wrapper);
	}
}
