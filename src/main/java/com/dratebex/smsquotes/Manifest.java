/*
 * Holds the C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.dratebex.smsquotes;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.dratebex.smsquote.permission.C2D_MESSAGE";
  }
}
