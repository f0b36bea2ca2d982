<?php // line 2
$a = array(1, 2);
