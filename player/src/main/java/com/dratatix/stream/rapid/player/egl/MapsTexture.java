package com.dratatix.stream.rapid.player.egl;

/**
 * One frame that a Renderer draws to its output surface.
 */
public class MapsTexture {
}
