#!/bin/sh
echo "Starting MariaDB from $(pwd)"
