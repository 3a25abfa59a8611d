package com.velvivio.tallavo;

/**
 * <p>This class provides access to the constants containing the IDs for the data binding
 * variables. These are used to identify particular variables in layouts.</p>
 */
@SuppressWarnings("unchecked")
public class BR {
  /**
   * Ids 0 to 7 must match the keys and names in DataBinderMapperImpl.InnerBrLookup, which turns
   * them back into strings.
   */
  public static final int _all = 0;

  public static final int connect_status = 1;

  public static final int device = 2;

  public static final int record = 3;

  public static final int scanFailed = 4;

  public static final int scanFinished = 5;

  public static final int success = 6;

  public static final int type = 7;
}
