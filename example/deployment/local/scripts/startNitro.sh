#!/bin/sh
echo "Starting Nitro from $(pwd)"
