/*
 * Declares an empty interface with no members, implemented by ChannelRepository.
 */
package com.welbetia.channel;

public interface ChannelBase {
}
