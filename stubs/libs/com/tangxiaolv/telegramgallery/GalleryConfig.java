/*
 * Replacement for TelegramGallery's GalleryConfig (that picker is served only against the old
 * support library): how many photos the stand-in GalleryActivity lets the user pick, whether one
 * pick ends it, the hint it shows and the MIME types it lists.
 */
package com.tangxiaolv.telegramgallery;

import java.io.Serializable;

public class GalleryConfig implements Serializable {
    final int limitPickPhoto;
    final boolean singlePhoto;
    final String hintOfPick;
    final String[] filterMimeTypes;

    private GalleryConfig(Build build) {
        limitPickPhoto = build.limitPickPhoto;
        singlePhoto = build.singlePhoto;
        hintOfPick = build.hintOfPick;
        filterMimeTypes = build.filterMimeTypes;
    }

    public static class Build {
        private int limitPickPhoto = 9;
        private boolean singlePhoto;
        private String hintOfPick;
        private String[] filterMimeTypes;

        public Build limitPickPhoto(int limit) {
            limitPickPhoto = limit;
            return this;
        }

        public Build singlePhoto(boolean single) {
            singlePhoto = single;
            return this;
        }

        public Build hintOfPick(String hint) {
            hintOfPick = hint;
            return this;
        }

        public Build filterMimeTypes(String[] mimeTypes) {
            filterMimeTypes = mimeTypes;
            return this;
        }

        public GalleryConfig build() {
            return new GalleryConfig(this);
        }
    }
}
