/*
 * Base for parsers of tool output: subclasses get each output line through parseLine and a final
 * call to done, and report findings through addMessage or addInternalMessage. addMessage applies
 * the registered text substitutions, fills in the default display level and enforces the per-file
 * cap. When the cap is reached, it appends one overflow notice. The second constructor takes the
 * default level from the project's inspection profile for the inspection and file; otherwise the
 * default is WARNING.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInspection.InspectionProfile;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public abstract class QualityToolMessageProcessor
{
	/**
	 * Can hold myMaxMessages + 1 entries, the extra one being the overflow notice.
	 */
	private final List<QualityToolMessage> myMessages = new ArrayList<QualityToolMessage>();
	private final int myMaxMessages;
	/**
	 * The most recent internal error passed to addMessage, kept even when the cap dropped it from
	 * the list.
	 */
	private QualityToolMessage internalErrorMessage;

	private final Map<String, String> mySubstitutions = new HashMap<String, String>();
	private boolean myFatalError = false;
	private HighlightDisplayLevel myDefaultHighlightDisplayLevel = HighlightDisplayLevel.WARNING;

	protected QualityToolMessageProcessor(int maxMessages)
	{
		myMaxMessages = maxMessages;
	}

	protected QualityToolMessageProcessor(QualityToolAnnotatorInfo info, int maxMessages)
	{
		myMaxMessages = maxMessages;
		final InspectionProfile inspectionProfile = InspectionProjectProfileManager.getInstance(info.getProject()).getInspectionProfile();
		final HighlightDisplayKey displayKey = HighlightDisplayKey.find(info.getInspection().getID());
		myDefaultHighlightDisplayLevel = inspectionProfile.getErrorLevel(displayKey, info.getPsiFile());
	}

	public abstract void parseLine(String line);

	public abstract void done();

	@Nullable
	protected String getMessagePrefix()
	{
		return null;
	}

	public final void addSubstitution(String sample, String replacement)
	{
		mySubstitutions.put(sample, replacement);
	}

	@Nullable
	public final List<QualityToolMessage> getMessages()
	{
		return myMessages;
	}

	public int getMessageCount()
	{
		return myMessages.size();
	}

	public final void addInternalMessage(int line, String messageText)
	{
		addMessage(new QualityToolMessage(this, line, QualityToolMessage.INTERNAL_ERROR_STATUS, messageText));
	}

	protected void addMessage(QualityToolMessage message)
	{
		// Recorded before the cap check, so getInternalErrorMessage still returns an internal
		// error that the cap keeps out of myMessages.
		if(message.isInternalError())
		{
			internalErrorMessage = message;
		}
		if(myMessages.size() < myMaxMessages)
		{
			for(String sample : mySubstitutions.keySet())
			{
				if(message.getMessageText().contains(sample))
				{
					message.substitute(sample, mySubstitutions.get(sample));
				}
			}
			if(message.getDisplayLevel() == null)
			{
				message.setDisplayLevel(myDefaultHighlightDisplayLevel);
			}
			myMessages.add(message);
		}
		else if(myMessages.size() == myMaxMessages)
		{
			// The notice reuses the line number of the last message kept.
			final QualityToolMessage lastMessage = myMessages.get(myMessages.size() - 1);
			final QualityToolMessage errorMessage = new QualityToolMessage(this, lastMessage.getLineNum(),
					QualityToolMessage.INTERNAL_ERROR_STATUS, "Too many messages per file (over " + myMaxMessages + ")");
			myMessages.add(errorMessage);
		}
	}


	public QualityToolMessage getInternalErrorMessage()
	{
		return internalErrorMessage;
	}

	public void setFatalError()
	{
		myFatalError = true;
	}

	public boolean isFatalError()
	{
		return myFatalError;
	}
}
