/*
 * Receives the two state notifications a Renderer reports to its listener: prepared and released.
 */
package com.dratatix.stream.rapid.player.egl;

public interface OnStateChangedListener {

    void onReleased();

    void onPrepared();

}
