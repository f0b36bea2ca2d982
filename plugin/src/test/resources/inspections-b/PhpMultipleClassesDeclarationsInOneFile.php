<?php
class First {}
class Second {}
