<?php
function calc() {
  $unused = 5;
}
