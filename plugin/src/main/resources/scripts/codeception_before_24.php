<?php
// The report printer that the IDE names to Codeception before 2.4, which runs PHPUnit 5 or 6: the TeamCity printer of the
// PHPUnit it runs, whose service messages the IDE's test console reads.
class_alias(class_exists('PHPUnit\Util\Log\TeamCity') ? 'PHPUnit\Util\Log\TeamCity' : 'PHPUnit_Util_Log_TeamCity',
            'PhpStorm_Codeception_ReportPrinter');
