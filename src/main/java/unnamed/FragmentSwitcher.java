/*
 * Replaces the fragment in a container with the one registered under a tag, reusing a fragment the
 * manager already holds under that tag. It does nothing if the container already shows that tag,
 * animates the swap with slides, and can push it on the back stack.
 */
package unnamed;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import eu.dallevo.android.myvizeo.R;

public class FragmentSwitcher {

    public static void showFragment(FragmentManager parentFragment, int idFragment, Fragment fragment, String tag, Boolean addToBackend) {
        // Already showing the fragment with this tag in the container
        if(parentFragment.findFragmentById(idFragment)!=null && parentFragment.findFragmentById(idFragment).getTag()!=null && parentFragment.findFragmentById(idFragment).getTag().equals(tag)) return;

        FragmentTransaction ft = parentFragment.beginTransaction();
        Fragment newFragment = parentFragment.findFragmentByTag(tag);
        ft.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right, R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
        if(newFragment==null){
            newFragment = fragment;
        }

        // addToBackend is a boxed Boolean; unboxing a null value here throws NullPointerException
        // after the transaction has been started.
        if(addToBackend) ft.addToBackStack(null);
        ft.replace(idFragment, newFragment, tag);
        ft.commit();
    }

}
