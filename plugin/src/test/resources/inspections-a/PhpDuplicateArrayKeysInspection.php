<?php // line 2
$a = ['k' => 1, 'k' => 2];
