package com.welbetia.model;

/**
 * Names of the core's data model: the kinds of content a message's context carries.
 */
public final class ModelSchema {
    private ModelSchema() {
    }

    public static final class Entities {
        private Entities() {
        }

        public static final class MessageRecord {
            private MessageRecord() {
            }

            /**
             * The kind of content a message's context carries, by the name the core gives it.
             */
            public enum Type {
                Text,
                Quote,
                Link,
                Image,
                AssetImage,
                Video,
                Screencap,
                LargeMessage,
                SharedService,
                SharedChannelPost,
                SharedPhoto,
                SharedUrl,
                PartnerAppContent,
                ReferencedBbmRecentUpdate,
                RealtimeLocation,
                RealtimeLocationRequest
            }
        }
    }
}
