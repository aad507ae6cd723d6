package com.galrotor.in;

/**
 * Custom permission name constants. Every value starts with the com.seldemex.in prefix, not this
 * class's package name.
 */
public final class Manifest { 
    public static final class permission {
        public static final String ACCESS_DOWNLOAD_MANAGER="com.seldemex.in.permission.ACCESS_DOWNLOAD_MANAGER";
        public static final String ACCESS_DOWNLOAD_MANAGER_ADVANCED="com.seldemex.in.permission.ACCESS_DOWNLOAD_MANAGER_ADVANCED";
        public static final String C2D_MESSAGE="com.seldemex.in.permission.C2D_MESSAGE";
        public static final String SEND_DOWNLOAD_COMPLETED_INTENTS="com.seldemex.in.permission.SEND_DOWNLOAD_COMPLETED_INTENTS";
    }
}
