/*
 * Contract for a renderer driven by a surface lifecycle and output surface, taking render requests
 * with a MapsTexture, managing input surfaces it creates, and reporting state changes to a
 * listener.
 */
package com.dratatix.stream.rapid.player.egl;

import android.view.Surface;

public interface Renderer {

    void surfaceCreated(Surface surface);

    void surfaceChanged(int width, int height);

    void surfaceDestroyed();

    void setStateChangedListener(OnStateChangedListener listener);

    void setOutputSurface(Surface surface);

    void requestRender(MapsTexture mapsTexture);

    Surface createInputSurface();

    void releaseInputSurface(Surface surface);

    void disableInputSurface(Surface surface);

}
