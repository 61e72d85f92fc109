/*
 * Stand-in for the feature switches: init() reads VC_FIPS_SIDECAR from the system property of
 * that name.
 */
package com.vmware.vim.featurestateswitch;

public class FeatureState {
    private static boolean vcFipsSidecar;

    public static void init() {
        vcFipsSidecar = Boolean.getBoolean("VC_FIPS_SIDECAR");
    }

    public static boolean getVC_FIPS_SIDECAR() {
        return vcFipsSidecar;
    }
}
