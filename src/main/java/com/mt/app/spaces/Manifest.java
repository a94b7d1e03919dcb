/*
 * Holds the app's custom C2D_MESSAGE permission name for use in code.
 */
package com.mt.app.spaces;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE= "com.mt.app.spaces.permission.C2D_MESSAGE";
    }

}
