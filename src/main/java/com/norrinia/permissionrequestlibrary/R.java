package com.norrinia.permissionrequestlibrary;

public final class R {
    private R() {}
}
