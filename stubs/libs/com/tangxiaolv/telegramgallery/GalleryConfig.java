/*
 * Replacement for TelegramGallery's GalleryConfig (that picker is served only against the old
 * support library): how many photos the stand-in GalleryActivity lets the user pick and the hint
 * it shows. The app always asks for several photos of type image/*, which is what it lists, so
 * singlePhoto and filterMimeTypes are not kept.
 */
package com.tangxiaolv.telegramgallery;

import java.io.Serializable;

public class GalleryConfig implements Serializable {
    final int limitPickPhoto;
    final String hintOfPick;

    private GalleryConfig(Build build) {
        limitPickPhoto = build.limitPickPhoto;
        hintOfPick = build.hintOfPick;
    }

    public static class Build {
        private int limitPickPhoto;
        private String hintOfPick;

        public Build limitPickPhoto(int limit) {
            limitPickPhoto = limit;
            return this;
        }

        public Build singlePhoto(boolean single) {
            return this;
        }

        public Build hintOfPick(String hint) {
            hintOfPick = hint;
            return this;
        }

        public Build filterMimeTypes(String[] mimeTypes) {
            return this;
        }

        public GalleryConfig build() {
            return new GalleryConfig(this);
        }
    }
}
