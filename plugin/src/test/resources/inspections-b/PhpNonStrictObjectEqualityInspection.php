<?php
$a = new stdClass();
$b = new stdClass();
var_dump($a == $b);
