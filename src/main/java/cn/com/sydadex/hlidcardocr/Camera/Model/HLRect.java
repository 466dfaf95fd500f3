/*
 * Mutable rectangle with public fields and no validation.
 */
package cn.com.sydadex.hlidcardocr.Camera.Model;

/**
 * 矩形区域（像素）
 */
public class HLRect {
    public int x;
    public int y;
    public int width;
    public int height;
}
