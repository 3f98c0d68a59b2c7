package eu.dallevo.android.g2018lib2.lib

class ChnInfo(

    /**
     * index of Channel, start from 0
     */
    var chn: Int,
    /**
     * channel is online, when state = 4098<p>
     * The channel maybe is occupied, offline ,locked.etc
     */
    var state: Int,
    /**
     * channel name
     */
    var name: String
) {
    /**
     * True only when state is 4098; occupied, offline or locked channels report other values.
     */
    val isActif: Boolean
        get() {
            if (state == 4098) {
                return true
            }
            return false
        }
}
