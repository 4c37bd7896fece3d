/*
 * Decides per conversation type whether video sharing is enabled and whether the conversation
 * supports it. Factory.create picks a policy from the resolved type. Group and multi-person chats
 * read one remote config flag for both answers. One-to-one chats read their flag for isEnabled but
 * always report support. Any other type gets a policy that answers false to both.
 */
package com.welbetia.assetssharing;

import com.welbetia.conversation.ConversationType;
import com.welbetia.coreconfig.RemoteConfig;

public interface VideoSharingPolicy {
    public static final class Factory {

        public static VideoSharingPolicy create(ConversationType convoType, RemoteConfig config) {
            switch (ConversationType.resolve(convoType)) {
                case GROUP_CHAT:
                    return new FeatureFlagPolicy(config, "enable_video_sharing_in_group");
                // Multi-person and one-to-one chats use the same flag key, so changing that flag
                // affects both.
                case MULTI_PERSON_CHAT:
                    return new FeatureFlagPolicy(config, "enable_asset_video_sharing_1on1_mpc");
                case ONE_TO_ONE:
                    return new OneToOnePolicy(config, "enable_asset_video_sharing_1on1_mpc");
                default:
                    return new DisabledPolicy();
            }
        }
    }

    public static final class DisabledPolicy implements VideoSharingPolicy {
        @Override
        public final boolean isEnabled() {
            return false;
        }

        @Override
        public final boolean isSupportedForConversation() {
            return false;
        }
    }

    /**
     * Overrides only the support check while isEnabled still reads the flag, so a one-to-one chat
     * can be supported while sharing is disabled.
     */
    public static final class OneToOnePolicy extends FeatureFlagPolicy {
        public OneToOnePolicy(RemoteConfig config, String settingKey) {
            super(config, settingKey);
        }

        @Override
        public final boolean isSupportedForConversation() {
            return true;
        }
    }

    /**
     * Left non-final so OneToOnePolicy can override isSupportedForConversation; isEnabled is
     * final, and both methods read the same key.
     */
    public static class FeatureFlagPolicy implements VideoSharingPolicy {
        private final RemoteConfig settings;
        private final String settingKey;

        public FeatureFlagPolicy(RemoteConfig config, String settingKey) {
            this.settings = config;
            this.settingKey = settingKey;
        }

        @Override
        public final boolean isEnabled() {
            return settings.getBoolean(settingKey);
        }

        @Override
        public boolean isSupportedForConversation() {
            return settings.getBoolean(settingKey);
        }
    }

    boolean isEnabled();

    boolean isSupportedForConversation();
}
