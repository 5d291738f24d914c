package com.syvonix.lib.applet.camera.config

/** The camera settings of the device. */
object CameraConfig {
    /** The ids of the device's front and back cameras. */
    class CameraRange<ID>(val front: ID, val back: ID)
}
