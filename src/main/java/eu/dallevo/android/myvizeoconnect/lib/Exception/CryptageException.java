/*
 * Checked exception that adds no fields or methods to Exception.
 */
package eu.dallevo.android.myvizeoconnect.lib.Exception;

public class CryptageException extends Exception {
}
