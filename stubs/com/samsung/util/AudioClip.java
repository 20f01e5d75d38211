/*
 * Stand-in for the phone maker's com.samsung.util.AudioClip, which no registry serves.
 * MicroEmulator cannot play the clip format (MMF), so this keeps the clip and its playing state only.
 */
package com.samsung.util;

public class AudioClip {

    public static final int TYPE_MMF = 1;

    private final byte[] data;
    private boolean playing;

    public AudioClip(int type, byte[] data, int offset, int length) {
        if (data == null || offset < 0 || length < 0 || offset + length > data.length) {
            throw new IllegalArgumentException();
        }
        this.data = new byte[length];
        System.arraycopy(data, offset, this.data, 0, length);
    }

    /** loop 0 repeats without end; volume 0..5. */
    public void play(int loop, int volume) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }
}
