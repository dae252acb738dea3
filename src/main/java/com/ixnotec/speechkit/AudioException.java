package com.ixnotec.speechkit;

public class AudioException {
}
