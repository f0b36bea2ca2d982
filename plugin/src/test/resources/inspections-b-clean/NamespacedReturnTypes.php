<?php
namespace Shop\Pricing;

function rate(): float {
  return 1.5;
}

function label(): string {
  return undeclared_helper();
}
