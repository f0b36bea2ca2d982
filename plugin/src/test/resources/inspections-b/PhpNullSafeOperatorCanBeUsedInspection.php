<?php
function name($user) {
  return $user !== null ? $user->name : null;
}
