package unnamed

import android.view.KeyEvent

/**
 * Remote-control keys of the TV screens: the four arrows, P+ / P- and the digits.
 */
enum class Direction {
    Haut, Bas, Gauche, Droite, P_plus, P_moins,
    Num_0, Num_1, Num_2, Num_3, Num_4, Num_5, Num_6, Num_7, Num_8, Num_9;

    companion object {
        /**
         * The key of a KeyEvent keycode, or null for any other key.
         */
        @JvmStatic
        fun fromKeyCode(keyCode: Int): Direction? = when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> Haut
            KeyEvent.KEYCODE_DPAD_DOWN -> Bas
            KeyEvent.KEYCODE_DPAD_LEFT -> Gauche
            KeyEvent.KEYCODE_DPAD_RIGHT -> Droite
            KeyEvent.KEYCODE_CHANNEL_UP -> P_plus
            KeyEvent.KEYCODE_CHANNEL_DOWN -> P_moins
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> values()[Num_0.ordinal + keyCode - KeyEvent.KEYCODE_0]
            else -> null
        }
    }
}
