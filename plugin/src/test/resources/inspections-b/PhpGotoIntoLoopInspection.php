<?php
goto inside;
while (true) {
  inside:
  echo 1;
}
