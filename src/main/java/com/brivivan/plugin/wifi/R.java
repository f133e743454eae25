package com.brivivan.plugin.wifi;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int actualImageResource = 2130903081;
        public static int actualImageScaleType = 2130903082;
        public static int actualImageUri = 2130903083;
        public static int backgroundImage = 2130903110;
        public static int fadeDuration = 2130903389;
        public static int failureImage = 2130903390;
        public static int failureImageScaleType = 2130903391;
        public static int overlayImage = 2130903690;
        public static int placeholderImage = 2130903714;
        public static int placeholderImageScaleType = 2130903715;
        public static int pressedStateOverlayImage = 2130903729;
        public static int progressBarAutoRotateInterval = 2130903731;
        public static int progressBarImage = 2130903732;
        public static int progressBarImageScaleType = 2130903733;
        public static int retryImage = 2130903749;
        public static int retryImageScaleType = 2130903750;
        public static int roundAsCircle = 2130903754;
        public static int roundBottomEnd = 2130903755;
        public static int roundBottomLeft = 2130903756;
        public static int roundBottomRight = 2130903757;
        public static int roundBottomStart = 2130903758;
        public static int roundTopEnd = 2130903760;
        public static int roundTopLeft = 2130903761;
        public static int roundTopRight = 2130903762;
        public static int roundTopStart = 2130903763;
        public static int roundWithOverlayColor = 2130903764;
        public static int roundedCornerRadius = 2130903765;
        public static int roundingBorderColor = 2130903766;
        public static int roundingBorderPadding = 2130903767;
        public static int roundingBorderWidth = 2130903768;
        public static int viewAspectRatio = 2130903985;

        private attr() {
        }
    }

    public static final class id {
        public static int center = 2131230842;
        public static int centerCrop = 2131230843;
        public static int centerInside = 2131230844;
        public static int fitBottomStart = 2131230975;
        public static int fitCenter = 2131230976;
        public static int fitEnd = 2131230977;
        public static int fitStart = 2131230978;
        public static int fitXY = 2131230980;
        public static int focusCrop = 2131230984;
        public static int none = 2131231175;

        private id() {
        }
    }

    public static final class string {
        public static int app_name = 2131755152;

        private string() {
        }
    }

    public static final class styleable {
        public static int GenericDraweeHierarchy_actualImageScaleType = 0;
        public static int[] GenericDraweeHierarchy = new int[]{2130903082, 2130903110, 2130903389, 2130903390, 2130903391, 2130903690, 2130903714, 2130903715, 2130903729, 2130903731, 2130903732, 2130903733, 2130903749, 2130903750, 2130903754, 2130903755, 2130903756, 2130903757, 2130903758, 2130903760, 2130903761, 2130903762, 2130903763, 2130903764, 2130903765, 2130903766, 2130903767, 2130903768, 2130903985};
        public static int GenericDraweeHierarchy_backgroundImage = 1;
        public static int GenericDraweeHierarchy_fadeDuration = 2;
        public static int GenericDraweeHierarchy_failureImage = 3;
        public static int GenericDraweeHierarchy_failureImageScaleType = 4;
        public static int GenericDraweeHierarchy_overlayImage = 5;
        public static int GenericDraweeHierarchy_placeholderImage = 6;
        public static int GenericDraweeHierarchy_placeholderImageScaleType = 7;
        public static int GenericDraweeHierarchy_pressedStateOverlayImage = 8;
        public static int GenericDraweeHierarchy_progressBarAutoRotateInterval = 9;
        public static int GenericDraweeHierarchy_progressBarImage = 10;
        public static int GenericDraweeHierarchy_progressBarImageScaleType = 11;
        public static int GenericDraweeHierarchy_retryImage = 12;
        public static int GenericDraweeHierarchy_retryImageScaleType = 13;
        public static int GenericDraweeHierarchy_roundAsCircle = 14;
        public static int GenericDraweeHierarchy_roundBottomEnd = 15;
        public static int GenericDraweeHierarchy_roundBottomLeft = 16;
        public static int GenericDraweeHierarchy_roundBottomRight = 17;
        public static int GenericDraweeHierarchy_roundBottomStart = 18;
        public static int GenericDraweeHierarchy_roundTopEnd = 19;
        public static int GenericDraweeHierarchy_roundTopLeft = 20;
        public static int GenericDraweeHierarchy_roundTopRight = 21;
        public static int GenericDraweeHierarchy_roundTopStart = 22;
        public static int GenericDraweeHierarchy_roundWithOverlayColor = 23;
        public static int GenericDraweeHierarchy_roundedCornerRadius = 24;
        public static int GenericDraweeHierarchy_roundingBorderColor = 25;
        public static int GenericDraweeHierarchy_roundingBorderPadding = 26;
        public static int GenericDraweeHierarchy_roundingBorderWidth = 27;
        public static int GenericDraweeHierarchy_viewAspectRatio = 28;
        public static int SimpleDraweeView_actualImageResource = 0;
        public static int[] SimpleDraweeView = new int[]{2130903081, 2130903083, 2130903110, 2130903389, 2130903390, 2130903391, 2130903690, 2130903714, 2130903715, 2130903729, 2130903731, 2130903732, 2130903733, 2130903749, 2130903750, 2130903754, 2130903755, 2130903756, 2130903757, 2130903758, 2130903760, 2130903761, 2130903762, 2130903763, 2130903764, 2130903765, 2130903766, 2130903767, 2130903768, 2130903985};
        public static int SimpleDraweeView_actualImageUri = 1;
        public static int SimpleDraweeView_backgroundImage = 2;
        public static int SimpleDraweeView_fadeDuration = 3;
        public static int SimpleDraweeView_failureImage = 4;
        public static int SimpleDraweeView_failureImageScaleType = 5;
        public static int SimpleDraweeView_overlayImage = 6;
        public static int SimpleDraweeView_placeholderImage = 7;
        public static int SimpleDraweeView_placeholderImageScaleType = 8;
        public static int SimpleDraweeView_pressedStateOverlayImage = 9;
        public static int SimpleDraweeView_progressBarAutoRotateInterval = 10;
        public static int SimpleDraweeView_progressBarImage = 11;
        public static int SimpleDraweeView_progressBarImageScaleType = 12;
        public static int SimpleDraweeView_retryImage = 13;
        public static int SimpleDraweeView_retryImageScaleType = 14;
        public static int SimpleDraweeView_roundAsCircle = 15;
        public static int SimpleDraweeView_roundBottomEnd = 16;
        public static int SimpleDraweeView_roundBottomLeft = 17;
        public static int SimpleDraweeView_roundBottomRight = 18;
        public static int SimpleDraweeView_roundBottomStart = 19;
        public static int SimpleDraweeView_roundTopEnd = 20;
        public static int SimpleDraweeView_roundTopLeft = 21;
        public static int SimpleDraweeView_roundTopRight = 22;
        public static int SimpleDraweeView_roundTopStart = 23;
        public static int SimpleDraweeView_roundWithOverlayColor = 24;
        public static int SimpleDraweeView_roundedCornerRadius = 25;
        public static int SimpleDraweeView_roundingBorderColor = 26;
        public static int SimpleDraweeView_roundingBorderPadding = 27;
        public static int SimpleDraweeView_roundingBorderWidth = 28;
        public static int SimpleDraweeView_viewAspectRatio = 29;

        private styleable() {
        }
    }
}
