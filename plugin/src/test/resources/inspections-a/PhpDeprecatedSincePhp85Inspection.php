<?php // line 2
$i = (integer) '1';
$o = `ls`;
