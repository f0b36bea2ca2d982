<?php
function answer(): mixed {
  return 42;
}
