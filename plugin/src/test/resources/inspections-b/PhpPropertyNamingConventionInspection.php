<?php
class Holder {
  public $p;
}
