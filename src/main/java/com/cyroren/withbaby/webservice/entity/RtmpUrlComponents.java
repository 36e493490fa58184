/*
 * Carries the IP, port and hash for an RTMP stream and derives from the hash a path made of a
 * slash, the hash and a slash, together with a fixed mp4 file name.
 */
package com.cyroren.withbaby.webservice.entity;

import com.cyroren.withbaby.rtmp.RtmpPump;
import com.cyroren.withbaby.utils.AppUtils;
import com.cyroren.withbaby.webservice.response.WSResponseData;

public class RtmpUrlComponents implements WSResponseData {

    private final String ipToUse;
    private final int portToUse;
    private final String hashToUse;

    private final String url;
    private final String file;

    public RtmpUrlComponents(String ipToUse, int portToUse, String hashToUse) {
        this.ipToUse = ipToUse;
        this.portToUse = portToUse;
        this.hashToUse = hashToUse;

        // For example, the hash abc gives the url /abc/.
        this.url = "/" + hashToUse + "/";
        this.file = "mp4:stream.mp4";
    }

    public String getIpToUse() {
        return this.ipToUse;
    }

    public int getPortToUse() {
        return this.portToUse;
    }

    public String getHashToUse() {
        return this.hashToUse;
    }

    public String getUrl() {
        return this.url;
    }

    public String getFile() {
        return this.file;
    }


    /**
     * True when any of the three inputs counts as a default value according to AppUtils.isDefault,
     * which leaves the components unusable.
     */
    public boolean isNotSet() {
        return AppUtils.isDefault(this.ipToUse) || AppUtils.isDefault(this.portToUse) || AppUtils.isDefault(this.hashToUse);
    }


    public final static int getDefaultTimeout() {
        // Returns a fixed value of 8.
        return 8;
    }

    public RtmpPump createRtmpPump(int timeout_sec) {
        return null;
    }

    public RtmpPump createRtmpPump() {
        return null;
    }

}
