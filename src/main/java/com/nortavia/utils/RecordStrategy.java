/*
 * Recorder contract: ready() with a directory, start(), then stop() returning an int length.
 */
package com.nortavia.utils;

public interface RecordStrategy {
    void ready(String dirPath);
    void start();
    int stop();
    void deleteOldFile();
    double getAmplitude();
    String getFilePath();
    String getFileName();
}
