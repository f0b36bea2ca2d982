<?php // line 3
$s = 'abc';
$s[] = 'd';
