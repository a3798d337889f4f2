/*
 * Sorts GameItem objects by type, highest first: comparing a type-1 item with a type-3 item
 * returns 2, so the type-3 item comes first.
 */
package com.selvatix.core.manager.domain;

import java.util.Comparator;

public class GameItemComparator implements Comparator<GameItem> {
	@Override
	public int compare(GameItem o1, GameItem o2) {
		return o2.getType() - o1.getType();
	}
}
