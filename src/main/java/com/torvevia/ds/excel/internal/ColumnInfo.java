/*
 * Holds the cells gathered for one column, together with its fixed index and an editable name, and
 * reports the highest row among those cells.
 */
package com.torvevia.ds.excel.internal;

import com.torvevia.ds.excel.poi.AbstractCell;

import java.util.ArrayList;
import java.util.List;

public class ColumnInfo
{

   private final List<AbstractCell> _cells = new ArrayList<AbstractCell>();

   private final int _index;

   private String _name = "";

   private int maxRowIndex = -1;

   public ColumnInfo(int index)
   {
      _index = index;
   }

   public void setName(String name)
   {
      _name = name;
   }

   public String getName()
   {
      return _name;
   }

   public void addCell(AbstractCell cell)
   {
      _cells.add(cell);
   }

   public List<AbstractCell> getCells()
   {
      return _cells;
   }

   public int getIndex()
   {
      return _index;
   }

   public int getMaxRowIndex()
   {
      // Computed once and then cached: cells at rows 2, 7 and 4 give 7, which is kept even if
      // cells are added later. With no cells the value stays -1 and the list is scanned again on
      // each call.
      if (maxRowIndex < 0)
      {
         for (AbstractCell cell : _cells)
         {
            if (maxRowIndex < cell.getRow())
            {
               maxRowIndex = cell.getRow();
            }
         }
      }

      return maxRowIndex;
   }

}
