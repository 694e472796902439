/*
 * Read-only holder for one step count, carried from a band notification to listeners.
 */
package com.example.bluetooth.le;

/**
 * 手环的一次数据：步数
 */
public class WristbandsInfo {
	private int step;

	public WristbandsInfo(int step) {
		this.step = step;
	}

	public int getStep() {
		return step;
	}
}
