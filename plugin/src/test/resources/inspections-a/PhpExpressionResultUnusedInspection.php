<?php // line 3
$a = 1;
$a + 2;
