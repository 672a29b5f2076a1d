/*
 * Holds three fixed integer ids as public constants for other code.
 */
package app.res.ids;

public abstract class AttrIds {
    public static final int attrIdFirst = 2130968643;
    public static final int attrIdSecond = 2130969335;
    public static final int attrIdThird = 2130969584;
}
