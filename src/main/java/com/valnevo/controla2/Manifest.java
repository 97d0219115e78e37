/*
 * Holds the app's custom Maps-receive permission name as a string constant.
 */
package com.valnevo.controla2;

public final class  Manifest {
    public  static final class permission {
        public static final String MAPS_RECEIVE = "com.valnevo.controla2.permission.MAPS_RECEIVE";
    }
}
