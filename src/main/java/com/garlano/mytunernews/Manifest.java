/*
 * Declares the app-specific C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.garlano.mytunernews;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.garlano.mytunernews.permission.C2D_MESSAGE";
    }
}
