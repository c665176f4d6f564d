package com.fenrerix.notificationStatus;

public final class R {
    private R() {
    }
}
