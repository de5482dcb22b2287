/*
 * Hands out one reusable direct ByteBuffer in native byte order, sized to width × height ×
 * bytesPerPixel. It is reallocated only when a request needs more capacity. Buffers from the
 * injectable Allocator are checked to be direct and large enough.
 */
package com.example.remote_camera.videoextraction;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reuses one direct readback allocation, replacing it only when a larger
 * frame needs more storage.
 */
final class FullResolutionReadbackBuffer {
  @FunctionalInterface
  interface Allocator {
    ByteBuffer allocate(int bytes);
  }

  private final Allocator allocator;
  private ByteBuffer storage;

  FullResolutionReadbackBuffer() {
    this(capacity -> ByteBuffer.allocateDirect(capacity));
  }

  FullResolutionReadbackBuffer(Allocator allocator) {
    if (allocator == null) {
      throw new NullPointerException("allocator");
    }
    this.allocator = allocator;
  }

  synchronized ByteBuffer acquire(int width, int height, int bytesPerPixel) {
    if (width <= 0 || height <= 0 || bytesPerPixel <= 0) {
      throw new IllegalArgumentException("readback dimensions must be positive");
    }
    long pixels = (long) width * height;
    // Guards the int conversion: at 8 bytes per pixel at most 268,435,455 pixels fit.
    if (pixels > Integer.MAX_VALUE / bytesPerPixel) {
      throw new IllegalArgumentException("readback dimensions exceed addressable storage");
    }
    int bytes = (int) (pixels * bytesPerPixel);
    // A smaller frame reuses a larger buffer; the limit set below exposes exactly the bytes that
    // frame needs.
    if (storage == null || storage.capacity() < bytes) {
      ByteBuffer allocated = allocator.allocate(bytes);
      if (allocated == null || !allocated.isDirect() || allocated.capacity() < bytes) {
        throw new IllegalStateException("readback allocator did not return sufficient direct storage");
      }
      allocated.order(ByteOrder.nativeOrder());
      storage = allocated;
    }
    ((Buffer) storage).clear();
    ((Buffer) storage).limit(bytes);
    storage.order(ByteOrder.nativeOrder());
    return storage;
  }
}
