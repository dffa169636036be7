package com.garlano.omninas2.service;

import com.garlano.omninas2.struct.ASFile;

interface IMediaPlaybackService
{
    void open(in ASFile[] list, int position);
    void play();
    void pause();
    long position();
    long duration();
    boolean isPlaying();
    void cancelDownloading();
    void playinBackground(in ASFile[] fileList, int mediaPosition, int contentPosition);
    long seek(long pos);
    boolean isPlayInBackground();
    void stop();
    void next();
    void prev();
    int getPlaylistPosition();
    ASFile getPlayingFile();
    boolean isDownloading();
    void increaseActivityCount();
    void decreaseActivityCount();
    void downloadCurrent();
}
