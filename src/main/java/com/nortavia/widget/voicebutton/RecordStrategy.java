/*
 * Recorder contract: prepare, start, stop, amplitude, cleanup and output file.
 */
package com.nortavia.widget.voicebutton;

public interface RecordStrategy {
    void ready();
    void start();
    int stop();
    double getAmplitude();
    void deleteOldFile();
    String getFilePath();
    String getFileName();
}
