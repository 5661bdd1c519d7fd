package org.videolan.libvlc;

/**
 * Stand-in for libvlc's video output callback (see LibVLC).
 */
public interface IVideoPlayer {
	void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den);
}
