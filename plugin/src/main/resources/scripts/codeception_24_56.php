<?php
// The report printer that the IDE names to Codeception 2.4 on PHP 5.6, which runs PHPUnit 5: that PHPUnit's TeamCity
// printer, whose service messages the IDE's test console reads.
class_alias('PHPUnit_Util_Log_TeamCity', 'PhpStorm_Codeception_ReportPrinter');
