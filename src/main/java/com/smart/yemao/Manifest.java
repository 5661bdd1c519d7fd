/*
 * Holds one custom permission name string constant for this package.
 */
package com.smart.yemao;

public final class Manifest {
  public static final class permission {
	public static final String JPUSH_MESSAGE="com.smart.yemao.permission.JPUSH_MESSAGE";
  }
}
