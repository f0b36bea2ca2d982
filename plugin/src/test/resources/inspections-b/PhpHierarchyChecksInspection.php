<?php
interface Shape {
  function area();
}

class Square implements Shape {
}
