/*
 * Fixed set of download states that code can assign and compare.
 */
package com.selvatix.core.manager.domain;

public enum DownloadStatus {
    NULL,
    STARTED,
    STARTING,
    WAIT,
    STOPED,
    ERROR,
    DOWNLOADED
}
