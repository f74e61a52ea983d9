/*
 * Holds a picture bitmap together with its name, suffix and file path; callers fill it through
 * setters, and the path is the only value that can be read back.
 */
package com.ixsator.yourzine;

import android.graphics.Bitmap;

/**
 * 压缩后的图片及其文件信息
 */
public class ImageHandleBean {
    private String picname;
    private String picsuf;
    private Bitmap bitmap;
    private String picturePath;

    public void setPicname(String picname) {
        this.picname = picname;
    }

    public void setPicsuf(String picsuf) {
        this.picsuf = picsuf;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getPicturePath() {
        return picturePath;
    }

    public void setPicturePath(String picturePath) {
        this.picturePath = picturePath;
    }
}
