<?php // line 3 at PHP710
$s = 'abc';
$s[] = 'd';
