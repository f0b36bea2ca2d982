<?php // none at PHP820
$c = static function () { $n = 0; return static function () use (&$n): int { return ++$n; }; };
