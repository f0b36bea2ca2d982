<?php
$value = 1;
var_dump($value instanceof 'Foo');
