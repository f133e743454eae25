/*
 * Rebuilds an Eddystone-URL slot's text from its scheme code and encoded bytes, and checks before
 * a write that a new URL fits.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.enums.FrameType;

/** URL slot: [type, scheme code, encoded URL], Eddystone-URL encoding, up to the 0xFF filler. */
public class UrlFrame extends MinewFrame {

    private String urlString;

    public UrlFrame() {
        super(FrameType.FrameURL);
    }

    @Override
    public void updateConnectionValue(byte[][] slotData) {
        super.updateConnectionValue(slotData);
        byte[] data = slotData[3];
        // data[1] must be a valid index into URL_SCHEMES.
        StringBuilder url = new StringBuilder(FrameUtils.URL_SCHEMES[data[1]]);
        // Stops at the 0xFF filler or at the array's end, whichever comes first.
        for (int i = 2; i < data.length && data[i] != (byte) 0xFF; i++) {
            // Bytes below the expansion table's length append their expansion text, and other
            // bytes append as characters, so 0x61 adds 'a'.
            url.append(data[i] < FrameUtils.URL_EXPANSIONS.length ? FrameUtils.URL_EXPANSIONS[data[i]] : String.valueOf((char) data[i]));
        }
        urlString = url.toString();
    }

    /** A known scheme and at most 17 encoded bytes after it. */
    public boolean checkWriteData() {
        // A null from the encoder, or a null urlString, makes the check fail.
        byte[] data = urlString == null ? null : FrameUtils.buildNewUrlSlotData(urlString);
        // 18 is the scheme byte plus at most 17 encoded bytes.
        return data != null && data.length <= 18;
    }

    public String getUrlString() {
        return urlString;
    }

    public void setUrlString(String urlString) {
        this.urlString = urlString;
    }
}
