<?php // line 2
$o = new NoSuchClass();
