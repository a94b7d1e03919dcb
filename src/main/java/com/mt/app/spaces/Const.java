/*
 * App-wide constants: the site address built from HOST, request codes for activity results and
 * permission prompts, chooser text and picture extensions.
 */
package com.mt.app.spaces;

public class Const {
    public static class URL_PREFIX {
        public static final String MAIL = SPACES.DOMAIN + "mail/";
    }

    /**
     * Matched in MainActivity.onActivityResult, so the values must stay distinct.
     */
    public static class ACTIVITY_REQUEST {
        public static final int INPUT_FILE = 1;
        public static final int VIDEO_SHOW = 2;
        public static final int FILE_SELECTED = 3;
    }

    public static class PERMISSION_CASE {
        public static final int SELECT_FILE = 1;
        public static final int DOWNLOAD_FILE = 2;
    }


    public static class SPACES {
        public static final String HOST = "portal.example";
        /**
         * Ends in a slash, so URL_PREFIX.MAIL appends a path directly.
         */
        public static final String DOMAIN = "http://www." + HOST + "/";
        public static final String APP_NAME = "Spaces";
        public static final String CHOOSER_TITLE = "Выбрать файл";
    }

    public static class EXT {
        public static final String[] PICTURE = new String[]{
                "jpg", "jpeg", "gif", "png", "bmp", "webp"
        };
    }
}
