package com.example.chellyffmpeg;

public final class R {
    private R() {}
}
