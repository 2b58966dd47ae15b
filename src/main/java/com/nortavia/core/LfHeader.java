/*
 * Immutable message header holding a command, a channel and the fixed value 803.
 */
package com.nortavia.core;

public class LfHeader {
	public final int cmmd;
	public final Channel chnl;
	public final int maggicNum;

	public LfHeader(int cmmd, Channel chnl) {
		this.cmmd = cmmd;
		this.chnl = chnl;
		maggicNum = 803;
	}
}
