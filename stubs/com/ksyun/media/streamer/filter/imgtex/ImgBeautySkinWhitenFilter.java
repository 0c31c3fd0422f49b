// Stand-in for the KSY SDK's skin-whitening beauty filter, written from PopupLayout's calls: a renderer
// part, it only keeps the renderer it was made for.
package com.ksyun.media.streamer.filter.imgtex;

import com.ksyun.media.streamer.util.gles.GLRender;

public class ImgBeautySkinWhitenFilter {
    public final GLRender glRender;

    public ImgBeautySkinWhitenFilter(GLRender glRender) {
        this.glRender = glRender;
    }
}
