/*
 * Stores a frame width and height as given, while the actual getters, equals and fixToActual treat
 * the size as portrait, with the smaller side as the width.
 */
package cz.dorvezo.libsoftphone.internal.video;

public class VideoSize {
    private int mWidth = 0;
    private int mHeight = 0;

    public VideoSize(){}

    public VideoSize(int width, int height){
        mWidth = width;
        mHeight = height;
    }

    public VideoSize(VideoSize other) {
        mWidth = other.mWidth;
        mHeight = other.mHeight;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void set(int width, int height){
        mWidth = width;
        mHeight = height;
    }

    /**
     * For a stored 640x480 this gives 480 and getActualHeight gives 640, and a stored 480x640
     * gives the same.
     */
    public int getActualWidth() {
        return Math.min(mWidth, mHeight);
    }

    public int getActualHeight() {
        return Math.max(mWidth, mHeight);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VideoSize videoSize = (VideoSize) o;

        // Compares the actual sides, so 640x480 equals 480x640.
        if (getActualWidth() != videoSize.getActualWidth()) return false;
        return getActualHeight() == videoSize.getActualHeight();

    }

    @Override
    public int hashCode() {
        int result = getWidth();
        result = 31 * result + getHeight();
        return result;
    }

    /**
     * Swaps the stored values into portrait order: 640x480 becomes 480x640, and sizes already in
     * portrait order stay as they are.
     */
    public void fixToActual(){
        if(mWidth > mHeight){
            int tmp = mHeight;
            mHeight = mWidth;
            mWidth = tmp;
        }
    }
}
