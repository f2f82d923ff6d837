/*
 * Exposes one custom permission name as a string constant.
 */
package com.jalvorio.an.actiontracker;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.jalvorio.an.actiontracker.permission.C2D_MESSAGE";
    }
}
