<?php
// The IDE's PHPUnit runner: loads PHPUnit as the run configuration says and runs it with the arguments it was given,
// its results reported as service messages (PHPUnit's --teamcity output), which the IDE's test console reads.
// How PHPUnit is loaded comes in the environment:
//   IDE_PHPUNIT_CUSTOM_LOADER    a file that loads PHPUnit (e.g. Composer's vendor/autoload.php)
//   IDE_PHPUNIT_PHPUNIT_PHAR     a phpunit.phar (IDE_PHPUNIT_VERSION: its version)
//   IDE_PHPUNIT_PHPUNIT_INCLUDE  an include path that holds PHPUnit
// else PHPUnit is taken from the include path (PHPUnit/Autoload.php, as PEAR and Debian install it).

$arguments = array_merge(array_slice($_SERVER['argv'], 1), array('--teamcity'));
$loader = (string)getenv('IDE_PHPUNIT_CUSTOM_LOADER');
$phar = (string)getenv('IDE_PHPUNIT_PHPUNIT_PHAR');
$includePath = (string)getenv('IDE_PHPUNIT_PHPUNIT_INCLUDE');

if ($phar !== '') {
    // The phar runs PHPUnit on $_SERVER['argv'] when it is loaded.
    $_SERVER['argv'] = array_merge(array($phar), $arguments);
    $GLOBALS['argv'] = $_SERVER['argv'];
    require $phar;
    exit;
}
if ($loader !== '') {
    require_once $loader;
} else {
    if ($includePath !== '') {
        set_include_path($includePath . PATH_SEPARATOR . get_include_path());
    }
    require_once 'PHPUnit/Autoload.php';
}

$_SERVER['argv'] = array_merge(array($_SERVER['argv'][0]), $arguments);
$GLOBALS['argv'] = $_SERVER['argv'];
if (class_exists('PHPUnit\TextUI\Application')) {
    // PHPUnit 10 and later
    exit((new PHPUnit\TextUI\Application())->run($_SERVER['argv']));
}
PHPUnit\TextUI\Command::main();
