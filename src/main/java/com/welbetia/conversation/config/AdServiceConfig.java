package com.welbetia.conversation.config;

/**
 * The ads' settings that the data model hands to the ads' request manager. The ads are asked for
 * on the core's ads channel, so no server address is set here.
 */
public class AdServiceConfig {
}
