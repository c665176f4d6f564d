package com.norrinia.fileprovider;

public final class R {
    private R() {}

    public static final class xml {
        public static final int file_paths = 2131558400;
        private xml() {}
    }
}
