/*
 * Hosts a LectureFragment and routes user input to it. Back presses go to its interceptBackPress,
 * and only the Gauche and Droite keys are forwarded as direction down/up events. A pointer-class
 * generic motion event with action 11 becomes a select(). Anything not handled falls through to
 * the default FragmentActivity behaviour.
 */
package eu.dallevo.android.myvizeo.view.activities

import android.os.Bundle
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent

import androidx.fragment.app.FragmentActivity

import unnamed.BackInterceptable
import unnamed.AppStarter
import unnamed.Direction
import unnamed.LectureFragment
import unnamed.Logger

class RelectureActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(2131492899)

        AppStarter.start3(this.applicationContext, this.windowManager)

        // The same container id is used here and in every findFragmentById lookup below, so these
        // values must stay identical.
        supportFragmentManager.beginTransaction()
                .add(2131296305, LectureFragment(), LectureFragment.tag())
                .commit()
    }

    override fun onBackPressed() {

        val fragment = supportFragmentManager.findFragmentById(2131296305)

        if (fragment != null && fragment is BackInterceptable) {
            if (!fragment.interceptBackPress()) {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?) : Boolean {

        val fragment = supportFragmentManager.findFragmentById(2131296305)

        if (fragment != null && fragment is LectureFragment) {
            // select() runs on every key down, whatever the key, even one that maps to no
            // direction and ends up in super.
            fragment.select()
        }

        // fromKeyCode gives null for keys without a direction, which skips the block and leaves
        // the key to super.
        val direction = Direction.fromKeyCode(keyCode)

        if (fragment != null &&
            fragment is LectureFragment &&
            direction != null) {

            // Only Gauche and Droite are forwarded, and the fragment's boolean becomes the result,
            // so true consumes the key. Other directions fall through to super.onKeyDown.
            when (direction) {

                Direction.Gauche ->
                    return fragment.onDirectionDown(direction)

                Direction.Droite ->
                    return fragment.onDirectionDown(direction)

                else ->
                { /* NOOP */
                }
            }
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {

        Logger.log("onGenericMotionEvent")
        val eventSource = event.source

        // Only events coming from a pointer source
        if (eventSource and InputDevice.SOURCE_CLASS_POINTER != 0) {

            val fragment = supportFragmentManager.findFragmentById(2131296305)

            if (fragment != null && fragment is LectureFragment) {

                val actionGeneric = event.action
                Logger.log("actionGeneric = $actionGeneric")

                // Only this action value counts as a click and is consumed. Every other action, or
                // a non-pointer source, goes to super.
                if (actionGeneric == 11) {

                    Logger.log("click")
                    fragment.select()

                    return true
                }
            }
        }

        return super.onGenericMotionEvent(event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?) : Boolean {

        // Mirrors onKeyDown without the select() call, so a handled arrow key yields
        // onDirectionDown and then onDirectionUp.
        val direction = Direction.fromKeyCode(keyCode)
        val fragment = supportFragmentManager.findFragmentById(2131296305)

        if (fragment != null &&
                fragment is LectureFragment &&
                direction != null) {

            when (direction) {

                Direction.Gauche ->
                    return fragment.onDirectionUp(direction)

                Direction.Droite ->
                    return fragment.onDirectionUp(direction)

                else ->
                { /* NOOP */
                }
            }
        }

        return super.onKeyUp(keyCode, event)
    }
}
