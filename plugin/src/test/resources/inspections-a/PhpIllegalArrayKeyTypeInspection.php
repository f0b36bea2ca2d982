<?php // line 3
$a = [];
$a[[1]] = 1;
