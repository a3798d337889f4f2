/*
 * Pairs a Downloadable item with a size that can be set.
 */
package com.selvatix.core.download.domain;

public interface Installable {
	public Downloadable getItem();
	public void setSize(long size);
}
