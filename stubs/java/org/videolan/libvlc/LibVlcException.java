package org.videolan.libvlc;

/**
 * Stand-in for libvlc's exception (see LibVLC).
 */
public class LibVlcException extends Exception {
	public LibVlcException(String message) {
		super(message);
	}
}
