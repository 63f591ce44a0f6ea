// Stand-in for CameraX's androidx.camera.core.VideoCapture: the video use case. A recording started while it is
// bound and the lenses see a scene (CameraX.setScene) takes a frame of the scene every FRAME_INTERVAL_MS on the main
// thread until it is stopped or the use case unbound; then it is saved to the output file as an MP4 whose video
// track holds the frames as JPEG pictures (Motion JPEG). With no scene or unbound, startRecording reports an error to
// its callback. Its settings (rotation) and metadata change nothing here; no sound is recorded.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public final class VideoCapture extends UseCase {
    private static final int ERROR_RECORDING_IN_PROGRESS = 3;
    private static final int ERROR_FILE_IO = 4;
    private static final int ERROR_NO_CAMERA_DEVICE = 5;
    private static final long FRAME_INTERVAL_MS = 100;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    @Nullable private Recording mRecording;

    private VideoCapture() {
    }

    public void startRecording(@NonNull OutputFileOptions outputFileOptions, @NonNull Executor executor,
                               @NonNull OnVideoSavedCallback callback) {
        if (!isAttached() || CameraX.getScene() == null) {
            executor.execute(() -> callback.onError(ERROR_NO_CAMERA_DEVICE, "No camera device to record with", null));
            return;
        }
        if (mRecording != null) {
            executor.execute(() -> callback.onError(ERROR_RECORDING_IN_PROGRESS, "A recording is in progress", null));
            return;
        }
        // Unlike CameraX, which encodes H.264 video with a media encoder as it records, this stub
        // takes the first frame at once on the calling thread and keeps every frame in memory as
        // JPEG until the recording is saved.
        mRecording = new Recording(outputFileOptions.mFile, executor, callback);
        mRecording.run();
    }

    /** Stops the recording in progress, if any, and saves it. */
    public void stopRecording() {
        Recording recording = mRecording;
        if (recording == null) return;
        mRecording = null;
        mHandler.removeCallbacks(recording);
        recording.save();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        stopRecording();
    }

    /** The frames taken so far; runs once for each frame. */
    private final class Recording implements Runnable {
        private final File mFile;
        private final Executor mExecutor;
        private final OnVideoSavedCallback mCallback;
        private final List<byte[]> mFrames = new ArrayList<>();
        private int mWidth;
        private int mHeight;

        Recording(File file, Executor executor, OnVideoSavedCallback callback) {
            mFile = file;
            mExecutor = executor;
            mCallback = callback;
        }

        @Override
        public void run() {
            Bitmap scene = CameraX.getScene();
            if (scene != null) {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                scene.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
                mFrames.add(jpeg.toByteArray());
                mWidth = scene.getWidth();
                mHeight = scene.getHeight();
            }
            mHandler.postDelayed(this, FRAME_INTERVAL_MS);
        }

        void save() {
            try (FileOutputStream out = new FileOutputStream(mFile)) {
                writeMp4(out);
            } catch (IOException e) {
                mExecutor.execute(() -> mCallback.onError(ERROR_FILE_IO, "Cannot save the video", e));
                return;
            }
            mExecutor.execute(() -> mCallback.onVideoSaved(new OutputFileResults()));
        }

        /** ftyp, mdat (the frames, one chunk) and moov (one video track; time in milliseconds). */
        private void writeMp4(FileOutputStream out) throws IOException {
            int count = mFrames.size();
            long duration = count * FRAME_INTERVAL_MS;
            Box ftyp = new Box("ftyp").type("isom").i32(0x200).type("isom").type("mp41");
            Box mdat = new Box("mdat");
            for (byte[] frame : mFrames) mdat.bytes(frame);
            Box stsz = new Box("stsz").i32(0).i32(0).i32(count);
            for (byte[] frame : mFrames) stsz.i32(frame.length);
            Box esds = new Box("esds").i32(0)
                    .bytes(0x03, 21, 0, 1, 0) // ES descriptor: ES_ID 1
                    .bytes(0x04, 13, 0x6C, 0x11, 0, 0, 0).i32(0).i32(0) // decoder config: JPEG, visual stream
                    .bytes(0x06, 1, 2); // SL config: MP4
            Box mp4v = new Box("mp4v").i32(0).i16(0).i16(1).i32(0).i32(0).i32(0).i32(0)
                    .i16(mWidth).i16(mHeight).i32(0x480000).i32(0x480000).i32(0).i16(1).zeros(32).i16(0x18).i16(-1)
                    .box(esds);
            Box stbl = new Box("stbl")
                    .box(new Box("stsd").i32(0).i32(1).box(mp4v))
                    .box(new Box("stts").i32(0).i32(1).i32(count).i32((int) FRAME_INTERVAL_MS))
                    .box(new Box("stsc").i32(0).i32(1).i32(1).i32(count).i32(1))
                    .box(stsz)
                    .box(new Box("stco").i32(0).i32(1).i32(ftyp.size() + 8));
            Box minf = new Box("minf")
                    .box(new Box("vmhd").i32(1).zeros(8))
                    .box(new Box("dinf").box(new Box("dref").i32(0).i32(1).box(new Box("url ").i32(1))))
                    .box(stbl);
            Box mdia = new Box("mdia")
                    .box(new Box("mdhd").i32(0).i32(0).i32(0).i32(1000).i32((int) duration).i16(0x55C4).i16(0)) // und
                    .box(new Box("hdlr").i32(0).i32(0).type("vide").zeros(12).text("VideoHandler"))
                    .box(minf);
            Box tkhd = new Box("tkhd").i32(3).i32(0).i32(0).i32(1).i32(0).i32((int) duration).zeros(8)
                    .i16(0).i16(0).i16(0).i16(0).matrix().i32(mWidth << 16).i32(mHeight << 16);
            Box mvhd = new Box("mvhd").i32(0).i32(0).i32(0).i32(1000).i32((int) duration).i32(0x10000).i16(0x100)
                    .zeros(10).matrix().zeros(24).i32(2);
            Box moov = new Box("moov").box(mvhd).box(new Box("trak").box(tkhd).box(mdia));
            ftyp.writeTo(out);
            mdat.writeTo(out);
            moov.writeTo(out);
        }
    }

    /** An MP4 box: its type and content; its size comes first when it is written. */
    private static final class Box {
        private final String mType;
        private final ByteArrayOutputStream mData = new ByteArrayOutputStream();
        private final DataOutputStream mOut = new DataOutputStream(mData);

        Box(String type) {
            mType = type;
        }

        Box i32(int value) throws IOException { mOut.writeInt(value); return this; }
        Box i16(int value) throws IOException { mOut.writeShort(value); return this; }
        Box type(String type) throws IOException { mOut.write(type.getBytes(StandardCharsets.US_ASCII)); return this; }
        Box text(String text) throws IOException { type(text); mOut.write(0); return this; }
        Box zeros(int count) throws IOException { return bytes(new byte[count]); }
        Box bytes(byte[] bytes) throws IOException { mOut.write(bytes); return this; }

        Box bytes(int... values) throws IOException {
            for (int value : values) mOut.write(value);
            return this;
        }

        /** The unity transformation matrix. */
        Box matrix() throws IOException {
            return i32(0x10000).i32(0).i32(0).i32(0).i32(0x10000).i32(0).i32(0).i32(0).i32(0x40000000);
        }

        Box box(Box child) throws IOException {
            child.writeTo(mOut);
            return this;
        }

        int size() {
            return mData.size() + 8;
        }

        void writeTo(OutputStream out) throws IOException {
            DataOutputStream header = new DataOutputStream(out);
            header.writeInt(size());
            header.write(mType.getBytes(StandardCharsets.US_ASCII));
            mData.writeTo(out);
        }
    }

    /**
     * Has no fields in this stub, while CameraX's metadata carries a location for the saved video.
     */
    public static final class Metadata {
    }

    public static final class OutputFileOptions {
        private final File mFile;

        private OutputFileOptions(File file) {
            mFile = file;
        }

        public static final class Builder {
            private final File mFile;

            public Builder(@NonNull File file) { mFile = file; }
            /**
             * Drops the metadata in this stub, so nothing from it reaches the saved file, unlike
             * CameraX.
             */
            @NonNull public Builder setMetadata(@NonNull Metadata metadata) { return this; }
            @NonNull public OutputFileOptions build() { return new OutputFileOptions(mFile); }
        }
    }

    public static final class OutputFileResults {
    }

    public interface OnVideoSavedCallback {
        void onVideoSaved(@NonNull OutputFileResults outputFileResults);

        void onError(int videoCaptureError, @NonNull String message, @Nullable Throwable cause);
    }

    public static final class Builder {
        /**
         * Drops the rotation in this stub, while CameraX uses it to set the orientation of the
         * saved video.
         */
        @NonNull public Builder setTargetRotation(int rotation) { return this; }
        @NonNull public VideoCapture build() { return new VideoCapture(); }
    }
}
