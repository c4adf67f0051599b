/*
 * Holds the swap and cleanup timeouts in milliseconds in one eagerly created instance that
 * getInstance returns, with plain getters and setters.
 */
package com.torvevia.ds.excel.corba;

public final class ExcelDataSourceConfiguration {

  private static final ExcelDataSourceConfiguration INSTANCE = new ExcelDataSourceConfiguration();

  /**
   * Default is 600000 ms, ten minutes.
   */
  private int swapTimeout_ = 10 * 60 * 1000;

  /**
   * Default is 1200000 ms, twenty minutes.
   */
  private int cleanupTimeout_ = 20 * 60 * 1000;

  public static ExcelDataSourceConfiguration getInstance() {
    return INSTANCE;
  }

  public void setCleanupTimeout(final int cleanupTimeout) {
    this.cleanupTimeout_ = cleanupTimeout;
  }

  public int getCleanupTimeout() {
    return this.cleanupTimeout_;
  }

  public void setSwapTimeout(final int swapTimeout) {
    this.swapTimeout_ = swapTimeout;
  }

  public int getSwapTimeout() {
    return this.swapTimeout_;
  }

}
