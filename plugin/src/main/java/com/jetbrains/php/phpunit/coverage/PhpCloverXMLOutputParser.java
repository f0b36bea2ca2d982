/*
 * Parses a Clover XML coverage report with SAX into a ProjectData, holding one class-data entry
 * per reported file with that file's line hit counts. startElement requires the root to be a
 * coverage element, opens a file context on each file element and records a LineData for each line
 * inside it. endElement closes the context and stores the collected lines. The current file name
 * and line list are shared state: both are null between files and both are set inside one. Call
 * getProjectData after the parse has finished.
 */
package com.jetbrains.php.phpunit.coverage;

import com.intellij.coverage.SimpleCoverageAnnotator;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.rt.coverage.data.ClassData;
import com.intellij.rt.coverage.data.LineData;
import com.intellij.rt.coverage.data.ProjectData;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class PhpCloverXMLOutputParser extends DefaultHandler
{
	private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.phpunit.coverage.PhpCloverXMLOutputParser");
	public static final String TAG_COVERAGE = "coverage";
	public static final String TAG_FILE = "file";
	public static final String TAG_LINE = "line";

	public static final String ATTR_NAME = "name";
	public static final String ATTR_NUM = "num";
	public static final String ATTR_COUNT = "count";

	private final ProjectData myProjectData = new ProjectData();
	private String myCurrentFileName;
	private List<LineData> myLines;
	/**
	 * When set, report paths are converted to local paths before they are used as keys.
	 */
	private PathMappingSettings myMappingSettings = null;
	private boolean myOuterTagProcessed = false;

	PhpCloverXMLOutputParser(@Nullable PathMappingSettings settings)
	{
		myMappingSettings = settings;
	}

	/**
	 * Rejects a file element that opens before the previous one has closed.
	 */
	private void checkOutsideFile() throws SAXException
	{
		if(myCurrentFileName != null || myLines != null)
		{
			throw new SAXException("Check outside a file");
		}
	}

	/**
	 * Rejects line elements, and closing file tags, that appear outside an open file element.
	 */
	private void checkInsideFile() throws SAXException
	{
		if(myCurrentFileName == null || myLines == null)
		{
			throw new SAXException("Check inside a file");
		}
	}

	private void resetCurrentFile()
	{
		myCurrentFileName = null;
		myLines = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{

		// Only the very first element is checked as the root. After that, elements other than file
		// and line, such as metrics, pass without effect.
		if(!myOuterTagProcessed)
		{
			if(!TAG_COVERAGE.equals(localName))
			{
				throw new SAXException("Not a coverage report");
			}
			myOuterTagProcessed = true;
		}
		else if(TAG_FILE.equals(localName))
		{
			checkOutsideFile();
			myCurrentFileName = extractFilePath(attributes);
			myLines = ContainerUtil.newArrayList();
		}
		else if(TAG_LINE.equals(localName))
		{
			checkInsideFile();
			String lineNumberString = attributes.getValue(ATTR_NUM);
			// A missing or non-numeric num or count attribute makes Integer.parseInt throw
			// NumberFormatException, which ends the parse.
			LineData lineData = new LineData(Integer.parseInt(lineNumberString), null);
			String count = attributes.getValue(ATTR_COUNT);
			lineData.setHits(Integer.parseInt(count));
			myLines.add(lineData);
		}
	}

	@Nullable
	protected String extractFilePath(@NotNull Attributes attributes)
	{
		String filePath =  attributes.getValue(ATTR_NAME);
		// Without mapping settings the report path is used as is; otherwise it is converted to its
		// local counterpart.
		return myMappingSettings == null ? filePath : myMappingSettings.convertToLocal(filePath);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		if(TAG_FILE.equals(localName))
		{
			checkInsideFile();
			final ClassData classData = myProjectData.getOrCreateClassData(SimpleCoverageAnnotator.getFilePath(myCurrentFileName));
			int max = 0;
			for(LineData line : myLines)
			{
				if(line.getLineNumber() > max)
				{
					max = line.getLineNumber();
				}
			}
			// lines are indexed by their line number
			LineData[] lines = new LineData[max + 1];
			for(LineData lineData : myLines)
			{
				// If a line number repeats, the later element overwrites the earlier one.
				lines[lineData.getLineNumber()] = lineData;
			}
			classData.setLines(lines);
			if(LOG.isDebugEnabled())
			{
				LOG.debug("File '" + myCurrentFileName + "' has " + myLines.size() + " covered lines");
			}
			// Clearing both fields lets the next file element pass checkOutsideFile.
			resetCurrentFile();
		}
	}

	@NotNull
	public ProjectData getProjectData()
	{
		return myProjectData;
	}
}
