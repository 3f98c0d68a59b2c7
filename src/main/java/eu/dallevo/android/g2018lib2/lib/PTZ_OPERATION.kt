package eu.dallevo.android.g2018lib2.lib

/*=========================== PTZ =============================*/
/**
 * ptz operation
 */
enum class PTZ_OPERATION {
    /**
     * PTZ stop
     */
    PTZ_STOP,

    /**
     * PTZ move up
     */
    PTZ_UP,

    /**
     * PTZ move down
     */
    PTZ_DOWN,

    /**
     * PTZ move left
     */
    PTZ_LEFT,

    /**
     * PTZ move right
     */
    PTZ_RIGHT,

    /**
     * PTZ move up-left
     */
    PTZ_LEFT_UP,

    /**
     * PTZ move down-left
     */
    PTZ_LEFT_DOWN,

    /**
     * PTZ move up-right
     */
    PTZ_RIGHT_UP,

    /**
     * PTZ move down-right
     */
    PTZ_RIGHT_DOWN,

    /**
     * PTZ zoom-in
     */
    PTZ_ZOOM_IN,

    /**
     * PTZ zoom-out
     */
    PTZ_ZOOM_OUT,

    /**
     * PTZ focus-far
     */
    PTZ_FOCUS_FAR,

    /**
     * PTZ focus-near
     */
    PTZ_FOCUS_NEAR,

    /**
     * iris increase
     */
    PTZ_IRIS_INC,

    /**
     * iris decrease
     */
    PTZ_IRIS_DEC,

    /**
     * set preset(only for preset cruise)
     */
    PTZ_PRESET_SET,

    /**
     * call preset(only for preset cruise)
     */
    PTZ_PRESET_CALL,

    /**
     * delete preset(only for preset cruise)
     */
    PTZ_PRESET_DEL
}
