package com.ixnotec.speechkit;

public interface Session {
}
