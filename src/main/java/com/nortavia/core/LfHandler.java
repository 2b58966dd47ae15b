/*
 * Empty interface used as the handler type that Peer.addHandle accepts.
 */
package com.nortavia.core;

public interface LfHandler {
}
