<?php
// The report printer that the IDE names to Codeception 2.4 and later on PHP 7.0 and later ("reporters: report:
// PhpStorm_Codeception_ReportPrinter"): PHPUnit's TeamCity printer, whose service messages the IDE's test console reads.
class_alias('PHPUnit\Util\Log\TeamCity', 'PhpStorm_Codeception_ReportPrinter');
