<?php // line 6
class User { function greet() {} }
/** @var User[] $users */
$x = 1;
foreach ($users as $one) {
    $one->gret($x);
}
