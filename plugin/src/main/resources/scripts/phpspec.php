<?php
// The IDE's PhpSpec runner: runs the phpspec named in IDE_PHPSPEC_EXE with the arguments it was given. For the IDE's own
// format (--format=phpstorm) the specs run with PhpSpec's JUnit formatter, and its report is written out as the service
// messages that the IDE's test console reads: a suite per specification, a test per example.

$exe = (string)getenv('IDE_PHPSPEC_EXE');
if ($exe === '' || !is_file($exe)) {
    fwrite(STDERR, "PhpSpec is not found at '$exe': set its executable in the PhpSpec settings\n");
    exit(1);
}
$arguments = array();
foreach (array_slice($_SERVER['argv'], 1) as $argument) {
    $arguments[] = $argument === '--format=phpstorm' ? '--format=junit' : $argument;
}
$process = proc_open(array_merge(array(PHP_BINARY, $exe), $arguments), array(0 => STDIN, 1 => array('pipe', 'w'), 2 => STDERR), $pipes);
$report = stream_get_contents($pipes[1]);
fclose($pipes[1]);
$exitCode = proc_close($process);

function message($name, array $attributes)
{
    $text = '';
    foreach ($attributes as $key => $value) {
        $escaped = strtr((string)$value, array('|' => '||', "'" => "|'", "\n" => '|n', "\r" => '|r', '[' => '|[', ']' => '|]'));
        $text .= " $key='$escaped'";
    }
    echo "##teamcity[$name$text]\n";
}

$document = new DOMDocument();
if (trim($report) === '' || !@$document->loadXML($report)) {
    // No report (PhpSpec's help, or an error before the specs ran): shown as it is.
    echo $report;
    exit($exitCode);
}
foreach ($document->getElementsByTagName('testsuite') as $suite) {
    message('testSuiteStarted', array('name' => $suite->getAttribute('name')));
    foreach ($suite->getElementsByTagName('testcase') as $case) {
        $name = $case->getAttribute('name');
        message('testStarted', array('name' => $name));
        foreach ($case->childNodes as $child) {
            if ($child->nodeName === 'failure' || $child->nodeName === 'error') {
                message('testFailed', array('name' => $name, 'message' => $child->getAttribute('message'), 'details' => trim($child->textContent)));
            } elseif ($child->nodeName === 'skipped') {
                message('testIgnored', array('name' => $name, 'message' => $case->getAttribute('status')));
            }
        }
        message('testFinished', array('name' => $name, 'duration' => round(1000 * (float)$case->getAttribute('time'))));
    }
    message('testSuiteFinished', array('name' => $suite->getAttribute('name')));
}
exit($exitCode);
