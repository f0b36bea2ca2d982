/*
 * Settings a quality tool run needs: tool path, process timeout and a limit on messages per file.
 */
package com.jetbrains.php.tools.quality;

public interface QualityToolConfiguration
{
	int getTimeout();
	void setTimeout(int timeout);

	String getToolPath();

	void setToolPath(String toolPath);

	int getMaxMessagesPerFile();

	void setMaxMessagesPerFile(int maxMessages);
}
