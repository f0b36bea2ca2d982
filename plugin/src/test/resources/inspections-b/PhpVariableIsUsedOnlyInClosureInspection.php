<?php
function run() {
  $greeting = 'hi';
  $callback = function () use ($greeting) {
    echo $greeting;
    echo 'done';
  };
  $callback();
}
