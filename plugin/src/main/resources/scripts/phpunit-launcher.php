<?php
// The IDE's PHPUnit launcher for a remote run: copied beside the tests (as _intellij_phpunit_launcher.php) with the IDE's
// placeholders filled in (the configuration file, the folder to run in, the path separator), and requested over HTTP.
// It runs PHPUnit from the include path on the tests the query names and answers with PHPUnit's --teamcity output
// (service messages), which the IDE's test console reads. The query: mode c (a class), m (a method), f (a file),
// d (a directory); file: the test file's name beside this script; class, method: the test class and method.
header('Content-Type: text/plain');
$separator = '/*system_delimiter*/';
$config = '/*config_xml*/';
$workingDirectory = '/*working_directory*/';
$here = dirname(__FILE__);

$arguments = array('phpunit', '--teamcity');
// A placeholder the IDE did not fill in still reads as a comment.
if ($config !== '' && strpos($config, '/*') !== 0) {
    array_push($arguments, '--configuration', $config);
}
$mode = isset($_GET['mode']) ? $_GET['mode'] : '';
if ($mode === 'c' && !empty($_GET['class'])) {
    array_push($arguments, '--filter', $_GET['class']);
}
if ($mode === 'm' && !empty($_GET['method'])) {
    array_push($arguments, '--filter', '/::' . $_GET['method'] . '( .*)?$/');
}
if ($mode !== '' && !empty($_GET['file'])) {
    $arguments[] = $here . $separator . $_GET['file'];
}
chdir(strpos($workingDirectory, '/*') === 0 ? $here : $workingDirectory);

$_SERVER['argv'] = $GLOBALS['argv'] = $arguments;
require_once 'PHPUnit/Autoload.php';
if (class_exists('PHPUnit\TextUI\Application')) {
    (new PHPUnit\TextUI\Application())->run($arguments);
} else {
    PHPUnit\TextUI\Command::main(false);
}
