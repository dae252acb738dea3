package com.ixnotec.speechkit;

public class Audio {
}
