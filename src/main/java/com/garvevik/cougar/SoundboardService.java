/*
 * Supplies the play, pause, stop, previous and next action names that the AudioService base asks
 * for, each built from one soundboard prefix, so PLAY becomes
 * com.garvevik.cougar.soundboard.action.PLAY.
 */
package com.garvevik.cougar;

/**
 * The player the soundboard screen binds; it answers to its own actions.
 */
public class SoundboardService extends AudioService {
    private static final String ACTION_PREFIX = "com.garvevik.cougar.soundboard.action.";

    @Override
    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    @Override
    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    @Override
    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    @Override
    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    @Override
    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }
}
