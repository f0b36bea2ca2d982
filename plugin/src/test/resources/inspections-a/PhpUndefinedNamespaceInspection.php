<?php // line 2
use NoSuch\Space\Thing;
$t = new \NoSuch\Space\Other();
