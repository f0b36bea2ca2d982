<?php
// The IDE's Codeception runner: runs the codecept script named in IDE_CODECEPTION_EXE with the arguments it was given.
// The IDE asks for the report printer PhpStorm_Codeception_ReportPrinter (-o "reporters: report: ..."): it is PHPUnit's
// TeamCity printer, whose service messages the IDE's test console reads.
spl_autoload_register(function ($class) {
    if ($class === 'PhpStorm_Codeception_ReportPrinter' && class_exists('PHPUnit\Util\Log\TeamCity')) {
        class_alias('PHPUnit\Util\Log\TeamCity', 'PhpStorm_Codeception_ReportPrinter');
    }
});

$exe = (string)getenv('IDE_CODECEPTION_EXE');
if ($exe === '' || !is_file($exe)) {
    fwrite(STDERR, "Codeception is not found: set its executable in the Codeception settings\n");
    exit(1);
}
$_SERVER['argv'] = $GLOBALS['argv'] = array_merge(array($exe), array_slice($_SERVER['argv'], 1));
$_SERVER['argc'] = $GLOBALS['argc'] = count($_SERVER['argv']);
require $exe;
