/*
 * Wraps a native encoder instance, referenced by a long handle, behind create, process and
 * release. The static block loads the JNI library before any native call. The constructor obtains
 * the handle. process passes that handle, the input bytes and the Parameters fields to the native
 * side. release hands the handle back and zeroes it. Output comes back through a ResultInternal
 * holder and is returned wrapped in a Result.
 */
package com.velnenor.imageprocessor.jpegencoder;

import android.util.Log;

/**
 * The implementation of Jpeg Encoder.
 */
public class JpegEncoder {
    /** Tag for debug. */
    public static final String TAG = JpegEncoder.class.getSimpleName();

    /**
     * Handle returned by nativeInitialize; it is zero before construction finishes and after
     * release.
     */
    private long mNativeInstancePointer = 0;

    static {
        // Runs once when the class is initialized, so the native methods are bound before create
        // or any static native call runs.
        System.loadLibrary("imageprocessorjni");
    }

    protected JpegEncoder() {
        mNativeInstancePointer = nativeInitialize();
        if (nativeIsDebugable()) {
            Log.e(TAG, "CONSTRUCTOR:[NativeInstanceHead="
                    + mNativeInstancePointer + "]");
        }
    }

    /**
     * The constructor is protected, so code outside the package and its subclasses gets instances
     * only through this factory.
     */
    public static JpegEncoder create() {
        if (nativeIsDebugable()) {
            Log.e(TAG, "create():[IN]");
        }
        return new JpegEncoder();
    }

    public static class Parameters {
        public final int width;
        public final int height;
        public final int format;
        public final int quality;
        public Parameters(int width, int height, int format, int quality) {
            this.width = width;
            this.height = height;
            this.format = format;
            this.quality = quality;
        }
    }

    public static class Result {
        public final byte[] imageBuffer;
        public Result(byte[] imageBuffer) {
            this.imageBuffer = imageBuffer;
        }
    }

    /**
     * The internal class for the result of Jpeg Encode.
     */
    private class ResultInternal {
        /**
         * Stays null unless the native call sets it; in that case process returns a Result whose
         * imageBuffer is null.
         */
        public byte[] resultByteArray = null;
        public void setResultByteArray(byte[] data) {
            resultByteArray = data;
        }
    }

    public Result process(byte[] data, Parameters param) {
        if (nativeIsDebugable()) {
            Log.e(TAG, "process():[IN]");
        }

        // A fresh holder is made on each call, so output from one process call cannot carry over
        // into the next.
        ResultInternal out = new ResultInternal();

        // do process of jpeg encode.
        nativeDoProcess(mNativeInstancePointer,
                data, param.width, param.height, param.format, param.quality,
                null, out);

        if (nativeIsDebugable()) {
            Log.e(TAG, "process():[OUT]");
        }

        return new Result(out.resultByteArray);
    }

    public void release() {
        if (nativeIsDebugable()) {
            Log.e(TAG, "release():[IN]");
        }
        // Frees the native instance after the last process call. The field is zeroed afterwards so
        // the object no longer holds the freed handle value.
        nativeFinalize(mNativeInstancePointer);
        if (nativeIsDebugable()) {
            Log.e(TAG, "release():[NativeInstanceHead="
                    + mNativeInstancePointer + "]");
        }
        mNativeInstancePointer = 0;
    }

    private static native long nativeInitialize();

    private static native void nativeFinalize(long nativeObject);

    private static native void nativeDoProcess(
            long nativeObject,
            byte[] yuvBuffer,
            int width,
            int height,
            int format,
            int quality,
            Object array,
            ResultInternal out);

    private static native boolean nativeIsDebugable();

}
