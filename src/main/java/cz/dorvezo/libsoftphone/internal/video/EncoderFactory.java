/*
 * Chooses an Android MediaCodec encoder for a MIME type and configures it from a VideoCallConfig.
 * createCodec asks findHwEncoder for a codec that accepts Surface input, preferring a hardware one
 * and falling back to the first software match. It then builds the MediaFormat through
 * createMediaFormat, which sets the color format, bitrate, frame rate and key-frame interval. The
 * codec is returned configured but not started, so creating its input surface and starting it are
 * left to the caller, as MediaCodecEncoder does.
 */
package cz.dorvezo.libsoftphone.internal.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.io.IOException;

public class EncoderFactory {
    private static final Log LOG = new Log(EncoderFactory.class);
    static final String VP8_MIME = "video/x-vnd.on2.vp8";
    static final String VP9_MIME = "video/x-vnd.on2.vp9";
    static final String H264_MIME = "video/avc";

    static final String EXYNOS_PREFIX = "OMX.Exynos.";
    static final String QCOM_PREFIX = "OMX.qcom.";
    static final String NVIDIA_PREFIX = "OMX.Nvidia.";
    static final String INTEL_PREFIX = "OMX.Intel.";
    // List of software encoder implementations
    static final String[] SOFTWARE_IMPLEMENTATION_PREFIXES = {
            "OMX.google.",
            "OMX.SEC.",
    };

    /**
     * Returns COLOR_FormatSurface as soon as it appears in the codec's list for this MIME type.
     * Otherwise it returns the second accepted value if that is listed, or -1 if neither is. A
     * codec chosen by findHwEncoder has already passed the COLOR_FormatSurface check, so the first
     * branch is the one expected here.
     */
    private int getColorFormat(String mime, MediaCodecInfo info) {
        int fallbackColorFormat = -1;

        int[] colorFormats = info.getCapabilitiesForType(mime).colorFormats;
        for (int colorFormat : colorFormats) {
            // Best choice if available.
            if (MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface == colorFormat) {
                return MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
            }

            // Use YUV420Flexible as second best.
            if (2135033992 == colorFormat) {
                fallbackColorFormat = 2135033992;
            }
        }
        LOG.error("Could not use COLOR_FormatSurface! The app will most likely crash soon because of this!!!");
        return fallbackColorFormat;
    }

    /**
     * Based on the desired configuration, this function creates a suitable MediaFormat for the Codec.
     */
    private MediaFormat createMediaFormat(VideoCallConfig config, MediaCodecInfo codecInfo) {
        LOG.info("Creating codec for config:\n" + config.toString());

        MediaFormat format = MediaFormat.createVideoFormat(
                config.mimeType, config.size.getWidth(), config.size.getHeight()
        );

        int colorFormat = getColorFormat(config.mimeType, codecInfo);
        if (colorFormat == -1) {
            LOG.fail("Could not find suitable colorFormat for codec!");
        }

        // Using average of 'max' and 'min'.
        int bitRate = (config.minBitrate + config.maxBitrate) / 2;
        // This value only appears in the debug log; the bitrate actually set is the min/max
        // average. Example: minBitrate 500000 and maxBitrate 1500000 give 1000000 bits, which is
        // logged as 125 kilobytes.
        int optimalSize = calculateOptimalBitrateBitsPerSecond(config);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        LOG.debug("Choosing encoder bitrate %d bits, which is %d kilobytes, optimal would be %d kilobytes", bitRate, bitsToKiloBytes(bitRate), bitsToKiloBytes(optimalSize));
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, config.preferredFps);
        // KEY_I_FRAME_INTERVAL is in seconds, so a key frame is requested every 5 seconds.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);

        return format;
    }


    /**
     * Based on the desired configuration, this function creates a suitable MediaCodec.
     */
    public MediaCodec createCodec(VideoCallConfig config) {
        // A null return, after logging, means no encoder of this MIME type was found or MediaCodec
        // could not create it by name.
        MediaCodecInfo codecInfo;
        MediaCodec mediaCodec;
        try {
            codecInfo = findHwEncoder(config.mimeType);
            if (codecInfo == null) {
                throw new IOException("Could not find hw encoder of type: " + config.mimeType);
            }
            mediaCodec = MediaCodec.createByCodecName(codecInfo.getName());
        } catch (IOException e) {
            LOG.error("Initialization of video encoder failed because of: " + e.getCause());
            return null;
        }

        mediaCodec.reset();
        MediaFormat mediaFormat = createMediaFormat(config, codecInfo);
        LOG.info("Creating " + mediaFormat.toString());
        // No output surface or crypto is passed, and the encode flag makes this an encoder. Its
        // input surface must be created after this configure and before start.
        mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        return mediaCodec;
    }


    /**
     * This function returns a hardware encoder from the MediaCodecList.
     * If none is found, it returns a software encoder.
     * We need to pick a codec, that supports Surface input.
     */
    public static MediaCodecInfo findHwEncoder(String mime) {
        // Walks REGULAR_CODECS in list order and returns the first encoder that supports the MIME
        // type (compared case-insensitively), lists COLOR_FormatSurface, and is not a software
        // codec. A software codec is recognised by an "OMX.google" prefix or ".sw." in its name.
        // Software codecs are skipped, but the first one seen is kept and returned if no hardware
        // encoder is found. Null means no Surface-capable encoder matched.
        MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);

        MediaCodecInfo mediaCodecInfo = null;

        for (MediaCodecInfo mci : list.getCodecInfos()) {
            for (String type : mci.getSupportedTypes())

            {
                if (mime.equalsIgnoreCase(type)) {
                    String name = mci.getName();
                    // only encoders are considered
                    if (mci.isEncoder()) {
                        // we need a codec that supports Surface as an input and not buffer
                        boolean supportsSurface = AndroidUtil.contains(mci.getCapabilitiesForType(mime).colorFormats, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

                        if (!supportsSurface) {
                            LOG.info("Codec \u201c%s, name \u201c%s\u201d does not support COLOR_FormatSurface\u201d:", mime, name);
                            // Such codecs are not kept even as a fallback, because the encoder is
                            // fed through an input surface.
                            continue;
                        }


                        if (name.startsWith("OMX.google") || name.contains(".sw.")) {
                            LOG.info("Codec \u201c%s\u201d: SW encoder \u201c%s\u201d ignored", mime, name);
                            if (mediaCodecInfo == null) {
                                mediaCodecInfo = mci; // use sw codec as a fallback
                            }
                            continue;
                        }


                        LOG.info("We will use codec \u201c%s\u201d", name);
                        return mci;
                    }
                }
            }
        }

        if (mediaCodecInfo == null) {
            LOG.warning("Could not find any encoder of type: " + mime);
            return null;
        }

        LOG.warning("Could not find any HW encoder. Using fallback SW encoder: " + mediaCodecInfo.getName());
        return mediaCodecInfo;
    }

    /**
     * Integer division truncates at each step: 1000000 bits become 125000 bytes and then 125
     * kilobytes, while 7999 bits give 0.
     */
    private int bitsToKiloBytes(int bits) {
        return (((bits / 8) / 1000));
    }

    /**
     * Returns bits per second: a per-pixel figure plus an extra amount for each frame per second
     * above 15, which turns negative below 15 fps. 1920x1080 is special-cased, giving (2000 + 15 *
     * 270) * 1000 = 6050000 at 30 fps. For 1280x720 at 30 fps, 0.0019467 * 921600 + 15 * 0.00013 *
     * 921600 = 3591.2, which truncates to 3591 and scales to 3591000.
     */
    private int calculateOptimalBitrateBitsPerSecond(VideoCallConfig config) {
        int minFps = 15;
        int overFps = config.preferredFps - minFps;

        int resolution = config.size.getWidth() * config.size.getHeight();
        double bpsPerPixel = 0.0019467;
        double bpsPerPixelOverFPS = 0.00013;
        int calculatedBitrate;
        VideoSize size1080p = new VideoSize(1920, 1080);
        if (config.size.equals(size1080p)) {
            calculatedBitrate = 2000 + overFps * 270;
        } else {
            calculatedBitrate = (int) (bpsPerPixel * resolution + overFps * bpsPerPixelOverFPS * resolution);
        }
        return 1000 * calculatedBitrate;
    }
}
