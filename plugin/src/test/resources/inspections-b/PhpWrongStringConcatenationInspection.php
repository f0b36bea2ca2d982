<?php
$name = 'x';
echo 'Hello ' + $name;
