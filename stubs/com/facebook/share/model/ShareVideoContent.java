/*
 * Stand-in for the Facebook SDK's video post content (a remote server: not rebuilt here).
 */
package com.facebook.share.model;

public class ShareVideoContent {

    private final ShareVideo video;
    /**
     * The title is stored but cannot be read back in this stub, unlike the SDK class, which offers
     * getContentTitle.
     */
    private final String contentTitle;

    private ShareVideoContent(Builder builder) {
        video = builder.video;
        contentTitle = builder.contentTitle;
    }

    public ShareVideo getVideo() {
        return video;
    }

    public static class Builder {
        private ShareVideo video;
        private String contentTitle;

        public Builder setVideo(ShareVideo video) {
            this.video = video;
            return this;
        }

        public Builder setContentTitle(String contentTitle) {
            this.contentTitle = contentTitle;
            return this;
        }

        public ShareVideoContent build() {
            return new ShareVideoContent(this);
        }
    }
}
