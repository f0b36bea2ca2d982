<?php
// Prints what the interpreter settings read of this PHP (PhpConfigScript.ANALYZE_SDK): its version, include path and OS.
echo '<phpSdkInfo><version>', htmlspecialchars(PHP_VERSION), '</version><include_path>', htmlspecialchars(get_include_path()),
     '</include_path><os>', htmlspecialchars(PHP_OS), '</os></phpSdkInfo>';
