package com.fentetix.gallery;

public final class Manifest {
  public static final class permission {
    /**
     * Named with the application id prefix com.fentetix.gallery.
     */
    public static final String JPUSH_MESSAGE="com.fentetix.gallery.permission.JPUSH_MESSAGE";
  }
}
