package com.torvevia.ds.excel.poi;

/**
 * Represents the Password exception.
 */
public class WPasswordException extends Exception
{

    /**
     * Static Object Constants
     */
    private static final long serialVersionUID = 1313879232256346174L;

    /**
     * getWorkbook raises this when POI reports an encrypted document.
     */
    public WPasswordException(String msg)
    {
        super(msg);
    }

}
