<?php // none
class User { function greet() {} }
/** @var User $user */
$user->greet();
