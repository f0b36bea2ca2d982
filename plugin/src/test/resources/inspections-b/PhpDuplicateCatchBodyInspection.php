<?php
try {
  echo 1;
} catch (RuntimeException $e) {
  echo 'failed';
} catch (LogicException $e) {
  echo 'failed';
}
