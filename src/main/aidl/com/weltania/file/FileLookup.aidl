package com.weltania.file;

import com.weltania.file.bean.FileXX;

// The daemon's file calls: each runs with java.io on its side, as root.
interface FileLookup {
    FileXX getFile(String path);
    FileXX[] listFiles(String path);
    String[] list(String path);
    boolean createNewFile(String path);
    boolean delete(String path);
    boolean mkdir(String path);
    boolean mkdirs(String path);
    boolean renameTo(String path, String dest);
    ParcelFileDescriptor openFile(String path, int mode);
}
