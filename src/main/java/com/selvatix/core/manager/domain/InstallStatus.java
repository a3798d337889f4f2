/*
 * Enumerates six install states, from VERIFYING through INSTALLINGAPK, plus NULL and ERROR.
 */
package com.selvatix.core.manager.domain;

public enum InstallStatus  {
    VERIFYING,
    WAIT,
    UNPACKING,
    INSTALLINGAPK,
    NULL,
    ERROR;

    private InstallStatus(){

    }
}
