/*
 * Reads Android audio routing state by reflecting on the hidden android.media.AudioSystem class.
 * createInstance builds an AudioMaster and resolves two static AudioSystem methods once. Each
 * query then invokes one of those methods with a null receiver. The "Active" queries compare the
 * device mask routed to the music stream against one output bit, while the "On" queries ask
 * whether a given output device is connected. Reflection failures during a query are printed and
 * rethrown as AudioMasterException, but failures during lookup are only printed.
 */
package com.telvitor.dashlinq.routes;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AudioMaster {
    private static final String TAG = AudioMaster.class.getSimpleName();

    /**
     * Stream ids passed to getDevicesForStream; every query in this class routes by STREAM_MUSIC.
     */
    private static final int STREAM_VOICE_CALL = 0;
    private static final int STREAM_SYSTEM = 1;
    private static final int STREAM_RING = 2;
    private static final int STREAM_MUSIC = 3;

    private static final int STREAM_DEFAULT = -1;

    private static final int DEVICE_NONE = 0;
    /* reserved bits */
    private static final int DEVICE_BIT_IN = 0x80000000;
    private static final int DEVICE_BIT_DEFAULT = 0x40000000;
    /* output devices */
    private static final int DEVICE_OUT_EARPIECE = 0x1;
    private static final int DEVICE_OUT_SPEAKER = 0x2;
    private static final int DEVICE_OUT_WIRED_HEADSET = 0x4;
    private static final int DEVICE_OUT_WIRED_HEADPHONE = 0x8;
    private static final int DEVICE_OUT_BLUETOOTH_SCO = 0x10;
    private static final int DEVICE_OUT_BLUETOOTH_SCO_HEADSET = 0x20;
    private static final int DEVICE_OUT_BLUETOOTH_SCO_CARKIT = 0x40;
    private static final int DEVICE_OUT_BLUETOOTH_A2DP = 0x80;
    private static final int DEVICE_OUT_BLUETOOTH_A2DP_HEADPHONES = 0x100;
    private static final int DEVICE_OUT_BLUETOOTH_A2DP_SPEAKER = 0x200;
    private static final int DEVICE_OUT_AUX_DIGITAL = 0x400;
    /**
     * HDMI shares bit 0x400 with AUX_DIGITAL, so the two cannot be told apart.
     */
    private static final int DEVICE_OUT_HDMI = DEVICE_OUT_AUX_DIGITAL;
    private static final int DEVICE_OUT_ANLG_DOCK_HEADSET = 0x800;
    private static final int DEVICE_OUT_DGTL_DOCK_HEADSET = 0x1000;
    private static final int DEVICE_OUT_USB_ACCESSORY = 0x2000;
    private static final int DEVICE_OUT_USB_DEVICE = 0x4000;
    private static final int DEVICE_OUT_REMOTE_SUBMIX = 0x8000;
    /* Telephony voice TX path */
    private static final int DEVICE_OUT_TELEPHONY_TX = 0x10000;
    /* analog jack, without TRS plug detection */
    private static final int DEVICE_OUT_LINE = 0x20000;
    /* HDMI Audio Return Channel */
    private static final int DEVICE_OUT_HDMI_ARC = 0x40000;
    /* S/PDIF */
    private static final int DEVICE_OUT_SPDIF = 0x80000;
    /* FM transmitter */
    private static final int DEVICE_OUT_FM = 0x100000;
    /* Line out for av devices */
    private static final int DEVICE_OUT_AUX_LINE = 0x200000;
    private static final int NUM_DEVICE_STATES = 1;
    /* device state */
    private static final int DEVICE_STATE_UNAVAILABLE = 0;
    private static final int DEVICE_STATE_AVAILABLE = 1;

    /**
     * Both stay null until initAudioSystem resolves them, and stay null if init is never called or
     * the lookup fails.
     */
    private Method getDeviceConnectionState = null;
    private Method getDevicesForStream = null;

    public AudioMaster() {
    }

    /**
     * Runs init before returning, so the reflected methods are resolved before any query.
     */
    public static AudioMaster createInstance() {
        AudioMaster audioMaster = new AudioMaster();
        audioMaster.init();
        return audioMaster;
    }

    /**
     * Looks up the AudioSystem methods; call once before asking for any state.
     */
    public void init() {
        initAudioSystem();
    }

    /**
     * AudioSystem.getDevicesForStream is static, hence the null receiver; the boxed Integer result
     * is unboxed by the cast into a device bit mask.
     */
    private int getDeviceForStream(final int stream)
            throws InvocationTargetException, IllegalAccessException {
        return (int) getDevicesForStream.invoke(null, stream);
    }

    /**
     * Each lookup has its own try, so a missing getDeviceConnectionState does not stop
     * getDevicesForStream from being resolved.
     */
    private void initAudioSystem() {
        Class audioSystemClass = null;

        try {
            // If the class cannot be found, the trace is printed and both lookups are skipped.
            audioSystemClass = Class.forName("android.media.AudioSystem");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        if (audioSystemClass != null) {
            try {
                getDeviceConnectionState = audioSystemClass
                        .getMethod("getDeviceConnectionState", int.class, String.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

            try {
                getDevicesForStream = audioSystemClass
                        .getMethod("getDevicesForStream", int.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True only when the music mask equals exactly 0x80; a mask of 0x82, with the speaker also
     * routed, gives false.
     */
    public boolean isBluetoothA2DPActive() throws AudioMasterException {
        boolean res = false;

        try {
            res = getDeviceForStream(STREAM_MUSIC) == DEVICE_OUT_BLUETOOTH_A2DP;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            invokeException(e);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            invokeException(e);
        }

        return res;
    }

    public boolean isBluetoothA2DPOn() throws AudioMasterException {
        try {
            // Passes an empty device address and counts only state 1 (available) as on.
            return ((int) getDeviceConnectionState.invoke(null, DEVICE_OUT_BLUETOOTH_A2DP, "")) ==
                    DEVICE_STATE_AVAILABLE;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            invokeException(e);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            invokeException(e);
        }

        return false;
    }

    /**
     * Exact match on 0x2, so the speaker combined with any other bit reports false.
     */
    public boolean isSpeakerActive() throws AudioMasterException {
        boolean res = false;

        try {
            res = getDeviceForStream(STREAM_MUSIC) == DEVICE_OUT_SPEAKER;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            invokeException(e);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            invokeException(e);
        }

        return res;
    }

    /**
     * Same connection check as isBluetoothA2DPOn, but for the speaker bit 0x2.
     */
    public boolean isSpeakerOn() throws AudioMasterException {
        try {
            return ((int) getDeviceConnectionState.invoke(null, DEVICE_OUT_SPEAKER, "")) ==
                    DEVICE_STATE_AVAILABLE;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            invokeException(e);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            invokeException(e);
        }

        return false;
    }

    /**
     * True only when the music stream is routed solely to the USB accessory bit 0x2000.
     */
    public boolean isUSBAccessoryActive() throws AudioMasterException {
        boolean res = false;

        try {
            res = getDeviceForStream(STREAM_MUSIC) == DEVICE_OUT_USB_ACCESSORY;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            invokeException(e);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            invokeException(e);
        }

        return res;
    }

    /**
     * Asks for the connection state of the USB accessory output, 0x2000.
     */
    public boolean isUSBAccessoryOn() throws AudioMasterException {
        try {
            return ((int) getDeviceConnectionState
                    .invoke(null, DEVICE_OUT_USB_ACCESSORY, "")) ==
                    DEVICE_STATE_AVAILABLE;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            invokeException(e);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            invokeException(e);
        }

        return false;
    }

    /**
     * Checks if any wired (4 or 8) headset is active
     *
     * @return true if wired headset active
     * @throws AudioMasterException
     */
    public boolean isWiredHeadsetActive() throws AudioMasterException {
        boolean res = false;

        try {
            // The mask is fetched twice; with mask 0x8 the first call decides and returns true,
            // while with mask 0x4 the second call is made and matches the headset bit.
            res = getDeviceForStream(STREAM_MUSIC) == DEVICE_OUT_WIRED_HEADPHONE ||
                    getDeviceForStream(STREAM_MUSIC) == DEVICE_OUT_WIRED_HEADSET;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            invokeException(e);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            invokeException(e);
        }

        return res;
    }

    public boolean isWiredHeadsetOn() throws AudioMasterException {
        try {
            // Any state other than 0 counts as on, and the check covers either the headset (0x4)
            // or the headphone (0x8) bit, short-circuiting after the first hit.
            return ((int) getDeviceConnectionState
                    .invoke(null, DEVICE_OUT_WIRED_HEADSET, "")) != DEVICE_STATE_UNAVAILABLE ||
                    ((int) getDeviceConnectionState
                            .invoke(null, DEVICE_OUT_WIRED_HEADPHONE, "")) !=
                    DEVICE_STATE_UNAVAILABLE;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            invokeException(e);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            invokeException(e);
        }

        return false;
    }

    /**
     * Always throws, so the fallback return after each catch block is never reached once an
     * exception occurs; the message carries only e's string form.
     */
    private void invokeException(Exception e) throws AudioMasterException {
        throw new AudioMasterException("Unable to invoke AudioSystem method: " + e);
    }

    /**
     * A non-static inner class, so creating one needs an enclosing AudioMaster instance; callers
     * refer to it as AudioMaster.AudioMasterException.
     */
    public class AudioMasterException extends Exception {

        public AudioMasterException(String message) {
            super(message);
        }
    }
}
