/*
 * Enumeration-like set of cell kinds, each an instance with an int code from 0 to 10 that
 * toWCellType maps back to its instance.
 */
package com.torvevia.ds.excel.poi;

public class WCellType
{

    /**
     * Declared before the constants, so the array already exists when their constructors register
     * themselves. Each slot holds the last instance built with that code.
     */
    private static WCellType[] _values = new WCellType[11];

    int _value;

    /**
     * Static Object Constants
     */
    public static final WCellType UNDEFINED = new WCellType(0);
    public static final WCellType STRING = new WCellType(1);
    public static final WCellType NUMBER = new WCellType(2);
    public static final WCellType DATE = new WCellType(3);
    public static final WCellType BOOLEAN_FORMULA = new WCellType(4);
    public static final WCellType NUMBER_FORMULA = new WCellType(5);
    public static final WCellType DATE_FORMULA = new WCellType(6);
    public static final WCellType BOOLEAN = new WCellType(7);
    public static final WCellType BLANK = new WCellType(8);
    public static final WCellType ERROR = new WCellType(9);
    public static final WCellType SSTSTRING = new WCellType(10);


    public WCellType(int value)
    {
        // A code outside 0..10 throws ArrayIndexOutOfBoundsException here. A new instance with an
        // existing code replaces the constant in the lookup.
        _values[value] = this;
        _value = value;
    }

    public int toInt()
    {
        return _value;
    }

    public static WCellType toWCellType(int value)
    {
        // Codes outside 0..10 give null instead of an exception.
        return ((value < 11) && (value > -1)) ? _values[value] : null;
    }

}
