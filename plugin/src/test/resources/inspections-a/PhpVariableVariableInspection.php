<?php // line 3
$name = 'x';
echo $$name;
