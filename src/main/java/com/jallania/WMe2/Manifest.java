/*
 * Defines the JPUSH_MESSAGE permission name as a string constant for code references.
 */
package com.jallania.WMe2;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.jallania.WMe2.permission.JPUSH_MESSAGE";
    }
}
