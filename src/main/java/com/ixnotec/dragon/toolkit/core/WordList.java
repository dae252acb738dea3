package com.ixnotec.dragon.toolkit.core;

public class WordList {
}
