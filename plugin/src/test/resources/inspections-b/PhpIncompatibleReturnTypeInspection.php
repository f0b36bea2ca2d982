<?php
function answer(): int {
  return 'forty-two';
}
