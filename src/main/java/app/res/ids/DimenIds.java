/*
 * Holds two fixed integer ids as public constants for other code.
 */
package app.res.ids;

public abstract class DimenIds {
    public static final int dimenIdFirst = 2131165301;
    public static final int dimenIdSecond = 2131165302;
}
