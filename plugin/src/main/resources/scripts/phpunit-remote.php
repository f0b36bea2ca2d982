<?php
// The IDE's PHPUnit launcher on a web server: uploaded beside the tests and requested over HTTP, it loads PHPUnit and runs
// the tests the query names, answering with PHPUnit's --teamcity output (service messages), which the IDE's test console
// reads. The query:
//   load_mode  how PHPUnit is loaded: i (include path), l (a loader file), p (a phar); load_path: the file
//   mode       c (a class), m (a method), f (a file), d (a directory); file: the test file or folder
//   class, method  the test class and method; config: a configuration file; dir: the folder to run in
//   groups, exclude_groups  groups to run or leave out (comma-separated); options: further PHPUnit options
header('Content-Type: text/plain');
$query = $_GET;
$arguments = array('phpunit', '--teamcity');
if (!empty($query['config'])) {
    array_push($arguments, '--configuration', $query['config']);
}
if (!empty($query['groups'])) {
    array_push($arguments, '--group', $query['groups']);
}
if (!empty($query['exclude_groups'])) {
    array_push($arguments, '--exclude-group', $query['exclude_groups']);
}
if (!empty($query['options'])) {
    $arguments = array_merge($arguments, preg_split('/\s+/', trim($query['options'])));
}
$mode = isset($query['mode']) ? $query['mode'] : '';
if ($mode === 'c' && !empty($query['class'])) {
    array_push($arguments, '--filter', $query['class']);
}
if ($mode === 'm' && !empty($query['method'])) {
    array_push($arguments, '--filter', '/::' . $query['method'] . '( .*)?$/');
}
if ($mode !== '' && !empty($query['file'])) {
    $arguments[] = $query['file'];
}
if (!empty($query['dir'])) {
    chdir($query['dir']);
}

$loadMode = isset($query['load_mode']) ? $query['load_mode'] : 'i';
$loadPath = isset($query['load_path']) ? $query['load_path'] : '';
$_SERVER['argv'] = $GLOBALS['argv'] = $arguments;
if ($loadMode === 'p') {
    // The phar runs PHPUnit on $_SERVER['argv'] when it is loaded.
    require $loadPath;
    exit;
}
if ($loadMode === 'l') {
    require_once $loadPath;
} else {
    require_once 'PHPUnit/Autoload.php';
}
if (class_exists('PHPUnit\TextUI\Application')) {
    (new PHPUnit\TextUI\Application())->run($arguments);
} else {
    PHPUnit\TextUI\Command::main(false);
}
