package com.ixnotec.speechkit;

public class SessionImpl {
}
