<?php
// The IDE's Behat runner: runs the behat named in IDE_BEHAT_EXE with the arguments it was given, Behat's progress shown
// as it comes and its JUnit report written to a temporary folder; when Behat ends, the report is written out as the
// service messages that the IDE's test console reads: a suite per feature, a test per scenario.

$exe = (string)getenv('IDE_BEHAT_EXE');
if ($exe === '' || !is_file($exe)) {
    fwrite(STDERR, "Behat is not found at '$exe': set its executable in the Behat settings\n");
    exit(1);
}
$out = sys_get_temp_dir() . '/ide-behat-' . getmypid();
if (!is_dir($out)) {
    mkdir($out);
}
$_SERVER['argv'] = $GLOBALS['argv'] = array_merge(array($exe), array_slice($_SERVER['argv'], 1),
    array('--format=progress', '--out=std', '--format=junit', '--out=' . $out));
$_SERVER['argc'] = $GLOBALS['argc'] = count($_SERVER['argv']);

function message($name, array $attributes)
{
    $text = '';
    foreach ($attributes as $key => $value) {
        $escaped = strtr((string)$value, array('|' => '||', "'" => "|'", "\n" => '|n', "\r" => '|r', '[' => '|[', ']' => '|]'));
        $text .= " $key='$escaped'";
    }
    echo "##teamcity[$name$text]\n";
}

register_shutdown_function(function () use ($out) {
    foreach (glob($out . '/*.xml') as $file) {
        $document = new DOMDocument();
        if (@$document->load($file)) {
            foreach ($document->getElementsByTagName('testsuite') as $feature) {
                message('testSuiteStarted', array('name' => $feature->getAttribute('name')));
                foreach ($feature->getElementsByTagName('testcase') as $scenario) {
                    $name = $scenario->getAttribute('name');
                    $status = $scenario->getAttribute('status');
                    message('testStarted', array('name' => $name));
                    foreach ($scenario->getElementsByTagName('failure') as $failure) {
                        message('testFailed', array('name' => $name, 'message' => $failure->getAttribute('message')));
                    }
                    if (in_array($status, array('skipped', 'pending', 'undefined'), true)) {
                        message('testIgnored', array('name' => $name, 'message' => $status));
                    }
                    message('testFinished', array('name' => $name, 'duration' => round(1000 * (float)$scenario->getAttribute('time'))));
                }
                message('testSuiteFinished', array('name' => $feature->getAttribute('name')));
            }
        }
        unlink($file);
    }
    rmdir($out);
});
require $exe;
