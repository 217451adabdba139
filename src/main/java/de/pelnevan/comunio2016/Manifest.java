package de.pelnevan.comunio2016;

/**
* Automatically generated file. DO NOT MODIFY
*/
public final class Manifest {
    /**
     * Permission name for C2D messages; its prefix is the app package.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "de.pelnevan.comunio2016.permission.C2D_MESSAGE";
    }
}
