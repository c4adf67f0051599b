/*
 * Exposes the shared configuration's cleanup and swap timeouts in seconds, converting to and from
 * the milliseconds that configuration stores; each setter traces the new value before storing it.
 */
package com.torvevia.ds.excel.corba;

import com.sap.tracelog.TraceLog;

public class ExcelDataSourceAdminBean {

  public void setCleanupTimeoutInSecs(final int cleanupTimeoutInSecs) {
    TraceLog.XS("setCleanupTimeoutInSecs value = " + cleanupTimeoutInSecs);
    // The product fits an int only for values up to 2147483 seconds.
    ExcelDataSourceConfiguration.getInstance().setCleanupTimeout(
        cleanupTimeoutInSecs * 1000);
  }

  public int getCleanupTimeoutInSecs() {
    // Integer division truncates, so a stored 1500 ms reads back as 1.
    return ExcelDataSourceConfiguration.getInstance().getCleanupTimeout() / 1000;
  }

  public void setSwapTimeoutInSecs(final int swapTimeoutInSecs) {
    TraceLog.XS("setSwapTimeoutInSecs value = " + swapTimeoutInSecs);
    ExcelDataSourceConfiguration.getInstance().setSwapTimeout(
        swapTimeoutInSecs * 1000);
  }

  public int getSwapTimeoutInSecs() {
    return ExcelDataSourceConfiguration.getInstance().getSwapTimeout() / 1000;
  }
}
