// Stand-in for the KSY SDK's image filter manager, written from PopupLayout's calls: keeps the filter set
// on the camera streamer.
package com.ksyun.media.streamer.filter.imgtex;

public class ImgTexFilterMgt {
    public ImgBeautySkinWhitenFilter filter;

    public void setFilter(ImgBeautySkinWhitenFilter filter) {
        this.filter = filter;
    }
}
