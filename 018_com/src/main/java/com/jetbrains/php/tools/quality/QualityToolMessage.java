/*
 * Holds one message parsed from tool output: a line number, a severity and text that append can
 * extend and substitute can rewrite. getMessageText adds the owning processor's prefix when it has
 * one, and the processor fills in the display level when the message is added.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.codeHighlighting.HighlightDisplayLevel;

public class QualityToolMessage
{
	/**
	 * Severity value that marks a failure of the tool run instead of a finding in the code;
	 * isInternalError tests for it.
	 */
	public static final String INTERNAL_ERROR_STATUS = "INTERNAL_ERR";

	private int lineNum;
	private String severity;
	private StringBuilder messageText;
	private final QualityToolMessageProcessor messageProcessor;
	private HighlightDisplayLevel displayLevel;

	public HighlightDisplayLevel getDisplayLevel()
	{
		return displayLevel;
	}

	public void setDisplayLevel(HighlightDisplayLevel displayLevel)
	{
		this.displayLevel = displayLevel;
	}

	public QualityToolMessage(QualityToolMessageProcessor messageProcessor, int lineNum, String severity, String messageText)
	{
		this.lineNum = lineNum;
		this.severity = severity;
		this.messageText = new StringBuilder(messageText);
		this.messageProcessor = messageProcessor;
	}

	public void append(String messageText)
	{
		// Adds a space only between parts, so "foo" followed by "  bar " gives "foo bar".
		if(this.messageText.length() > 0)
		{
			this.messageText.append(' ');
		}
		this.messageText.append(messageText.trim());
	}

	public int getLineNum()
	{
		return lineNum;
	}

	public String getMessageText()
	{
		String prefix = messageProcessor.getMessagePrefix();
		// With the prefix "X" and the text "t", the result is "X: t".
		return prefix == null ? messageText.toString() : (prefix + ": " + messageText);
	}

	public String getSeverity()
	{
		return severity;
	}

	public boolean isInternalError()
	{
		return INTERNAL_ERROR_STATUS.equals(severity);
	}

	/**
	 * Replaces every occurrence of sample, and leaves the text unchanged when sample is absent.
	 */
	public void substitute(String sample, String replacement)
	{
		final String messageString = messageText.toString();
		if(messageString.contains(sample))
		{
			messageText = new StringBuilder(messageString.replace(sample, replacement));
		}
	}

}
