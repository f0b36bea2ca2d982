<?php // line 2 at PHP850
$i = (integer) '1';
$o = `ls`;
