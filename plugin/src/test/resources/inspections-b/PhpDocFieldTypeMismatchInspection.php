<?php
class Holder {
  /** @var string */
  public int $count = 0;
}
