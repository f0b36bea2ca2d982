<?php // none
$a = ['k' => 1, 'l' => 2];
