<?php
class Legacy {
  function Legacy() {
  }
}
