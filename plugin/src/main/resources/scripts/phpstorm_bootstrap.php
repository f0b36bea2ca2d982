<?php
// The bootstrap given to ParaTest when the run names no PHPUnit configuration file, so none of the project's own is
// loaded: it loads the Composer autoloader of the folder the tests run in, where there is one.
$autoload = getcwd() . '/vendor/autoload.php';
if (is_file($autoload)) {
    require_once $autoload;
}
