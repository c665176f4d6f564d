package com.fenrerix.Norrinia.googleloginplugin;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int asset_statements = 0x7f0a0008;
    }
}
