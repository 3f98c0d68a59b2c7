/*
 * Abstract callback type whose subclasses must implement one method returning an int.
 */
package eu.dallevo.android.g2018lib2.interfaces;

public abstract class SDK_DISCONN_CB {
    public abstract int toto();
}
