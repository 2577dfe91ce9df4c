/*
 * Public types for the social features: the kind of dialog SocialHiveImpl maps to a page, the
 * listeners its calls answer, and plain field holders for messages, profiles and a message count.
 */
package com.galvivo;

public class SocialHive {
    /**
     * HOME opens the SOCIAL_HOME page, and any other value opens SOCIAL_INQUIRY.
     */
    public enum HiveDialogType {
        HOME,
        INQUIRY
    }

    public enum FriendType {
        ALL_GAME,
        IN_GAME,
        OUT_GAME,
        INVITED
    }

    public interface ShowHiveDialogListener {
        void onShowHiveDialog(ResultAPI result);
    }

    public interface SendMessageListener {
        void onSendMessage(ResultAPI result);
    }

    /**
     * A message from the player vid to the player uid.
     */
    public static class MessageContent {
        public String vid;
        public String uid;
        public String message;
        public String imageUrl;
        public String thumbnailUrl;
        public boolean usePush;

        /**
         * Every field is stored as given, with no checks; SocialHiveImpl passes the whole object
         * on to HiveGraph.messageWrite.
         */
        public MessageContent(String vid, String uid, String message, String imageUrl, String thumbnailUrl, boolean usePush) {
            this.vid = vid;
            this.uid = uid;
            this.message = message;
            this.imageUrl = imageUrl;
            this.thumbnailUrl = thumbnailUrl;
            this.usePush = usePush;
        }
    }

    /**
     * Has only the default constructor, so every field starts as null or false until code sets it.
     */
    public static class ProfileHive {
        public String vid;
        public String uid;
        public String identifier;
        public String userName;
        public String email;
        public String facebookId;
        public String profileImageUrl;
        public String country;
        public String birthday;
        public String gender;
        public String comment;
        public boolean testAccount;
        public boolean cached;
    }

    public static class SocialBadge {
        public int messageCount;
    }
}
