package com.ixnotec.speechkit;

public class ServerException {
}
