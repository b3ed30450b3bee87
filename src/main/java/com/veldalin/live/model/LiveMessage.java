/*
 * Wraps an instant-messaging Message together with a decoded Bitmap and the key under which that
 * image is held in a memory cache, so one object can carry a message and its loaded picture side
 * by side.
 */
package com.veldalin.live.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imlib.model.Message;

/**
 * 包含图片的消息类，用于本地缓存和imageloader的缓存
 */

public class LiveMessage implements Parcelable {
  private Bitmap showBitmap;
  /**
   * Key into the image loader's memory cache; it stays null until setMemoryCacheKey is called.
   */
  private String memoryCacheKey;

  public Message getMessage() {
    return mMessage;
  }

  public void setMessage(Message message) {
    mMessage = message;
  }

  private Message mMessage;

  public LiveMessage() {
  }

  public LiveMessage(Message message) {
    mMessage = message;
  }

  public Bitmap getShowBitmap() {
    return showBitmap;
  }

  public void setShowBitmap(Bitmap showBitmap) {
    this.showBitmap = showBitmap;
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {

  }

  public String getMemoryCacheKey() {
    return memoryCacheKey;
  }

  public void setMemoryCacheKey(String memoryCacheKey) {
    this.memoryCacheKey = memoryCacheKey;
  }
}
