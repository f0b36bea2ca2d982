<?php // none at PHP740
function firstOf(array $a) { return $a[0]; }
