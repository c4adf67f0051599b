package com.torvevia.ds.excel.corba;

import com.torvevia.ds.excel.internal.StringHelper;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Identifies an iterator by session bytes plus iterator id. Equality compares the bytes, not the
 * derived string.
 */
public class ExcelContext {

  private byte[] sessionId;
  private int iteratorId = -1;

  private String stringSessionId;

  /*
   * Excel Context to track iterators
   */
  public ExcelContext(final byte[] sessionId, final int iteratorId) {
    if (sessionId != null) {
      // The array is copied so that later changes to the caller's array cannot alter equality or
      // the hash once this context is used as a map key.
      this.sessionId = new byte[sessionId.length];
      System.arraycopy(sessionId, 0, this.sessionId, 0, sessionId.length);

      try {
        stringSessionId = StringHelper.fromCorbaByteArray(this.sessionId);
      } catch (UnsupportedEncodingException e) {
        // If conversion fails, the empty string keeps toString usable. Equality and the hash still
        // use the bytes.
        stringSessionId = "";
      }
    }
    this.iteratorId = iteratorId;
  }

  /**
   * Return the session id for the context.
   *
   * @return sessionId byte[]
   */
  public byte[] sessionId() {
    return this.sessionId;
  }

  /**
   * Returns iterator id for the context.
   *
   * @return iterator id
   */
  public int iteratorId() {
    return this.iteratorId;
  }

  /**
   * Checks if the object equals this one.
   *
   * @param object Object
   * @return boolean
   */
  @Override
  public boolean equals(final Object object) {
    if (object == this)
      return true;

    if ((object == null) || !(object instanceof ExcelContext)) {
      return false;
    }

    final ExcelContext context = ((ExcelContext) object);

    return Arrays.equals(this.sessionId, context.sessionId)
        && (this.iteratorId == context.iteratorId);
  }

  /**
   * Return the String reference for the context object Mainly used to display
   * in traces.
   *
   * @return String traceString
   */
  @Override
  public String toString() {
    return (stringSessionId + iteratorId);
  }

  /**
   * Return hascode for the context object Used in hashMap,hashSet,hashTable.
   *
   * @return int hashCode
   */
  @Override
  public int hashCode() {
    // Hashes the bytes that equals compares, so equal contexts get equal hashes, a null session id
    // included.
    return (Arrays.hashCode(this.sessionId) + (iteratorId * 31));
  }
}
