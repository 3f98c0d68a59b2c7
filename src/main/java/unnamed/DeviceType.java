/*
 * Declares three constants, SMARTPHONE, TABLETTE_7 and TABLETTE_10, with no fields or methods.
 */
package unnamed;

public enum DeviceType {

    SMARTPHONE, TABLETTE_7, TABLETTE_10;

}
