package com.torvevia.ds.excel.internal.range;

/**
 * This class is a basic representation of a Range It only have a TopLeft and
 * BottomRight name
 */
public class BasicRange 
{
  /**
   * Default for all three names, so a range built from indexes alone has empty, not null, cell
   * names.
   */
  public static String EMPTY_STRING = "";

  /* The name of the Sheet */
  private String sheetName = EMPTY_STRING;

  /* The name of TopLeft cell, for example A3, or B6 */
  private String topLeftCellName = EMPTY_STRING;

  /* The name of BottomRight cell, for example E10 or AD15 */
  private String bottomRightCellName = EMPTY_STRING;

  /**
   * Leaves both cell names empty. InternalRange then relies on its RangeInfo for the coordinates.
   */
  protected BasicRange(String sheetName) 
  {
    this.sheetName = sheetName;
  }

  /**
   * Create a range object with the desired TopLeft and BottomRight
   * names. For instance, topLeftCell could be A1, B2... and bottomRightCell could
   * be C3, or D6...
   */
  public BasicRange(String sheetName, String topLeftCell, String bottomRightCell) 
  {
    this.sheetName = sheetName;
    // Both names pass through formatCellName, which drops one leading "$". For example, "$B7"
    // becomes "B7" and "$A$3" becomes "A$3".
    this.topLeftCellName = RangeParser.formatCellName(topLeftCell);
    this.bottomRightCellName = RangeParser.formatCellName(bottomRightCell);
  }

  /**
   * Returns The sheet name
   * @return The sheet name
   */
  public String getSheetName() 
  {
    return this.sheetName;
  }

  /**
   * Change the sheet name of the Range
   * @param sheetName New sheet name for this range
   */
  protected void setSheetName(String sheetName) 
  {
    this.sheetName = sheetName;
  }

  /**
   * Get the name of the top left cell of this range
   * @return Top Left Cell
   */
  public String getTopLeft() 
  {
    return this.topLeftCellName;
  }

  /**
   * Get the name of the bottom right cell of this range
   * @return The bottom right cell
   */
  public String getBottomRight() 
  {
    return this.bottomRightCellName;
  }

}
