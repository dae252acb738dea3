package com.ixnotec.speechkit;

public interface AudioPlayer {
}
