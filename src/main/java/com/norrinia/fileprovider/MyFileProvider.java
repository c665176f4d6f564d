/*
 * FileProvider whose shareable paths come from the file_paths XML resource.
 */
package com.norrinia.fileprovider;

import androidx.core.content.FileProvider;

public class MyFileProvider extends FileProvider {
    public MyFileProvider() {
        super(R.xml.file_paths);
    }
}
