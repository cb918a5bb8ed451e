/*
 * Wraps a MovableTextViewData so it can travel in an Android Parcel. writeToParcel reads each
 * getter of the wrapped data and writes the values in a fixed order. CREATOR reads them back in
 * the same order, rebuilds the data through its 24-argument constructor and wraps it again. The
 * two sequences must stay in lockstep because a Parcel carries no field names. Adding, removing or
 * reordering a value on one side alone shifts every later read.
 */
package com.dratebex.smsquotes.views;

import android.os.Parcel;
import android.os.Parcelable;

import nz.zalrilio.paperparcel.TypedParcelable;

public final class MovableTextViewDataParcel implements TypedParcelable<MovableTextViewData> {
  /**
   * Android finds this static field by the name CREATOR when unmarshalling, so renaming it breaks
   * reading.
   */
  public static final Parcelable.Creator<MovableTextViewDataParcel> CREATOR = new Parcelable.Creator<MovableTextViewDataParcel>() {
    public MovableTextViewDataParcel createFromParcel(Parcel source) {
      String quote = source.readString();
      String fontPath = source.readString();
      int fontSize = source.readInt();
      int boxWidth = source.readInt();
      int alignment = source.readInt();
      int textColor = source.readInt();
      int textColorBase = source.readInt();
      int strokeColor = source.readInt();
      int strokeColorBase = source.readInt();
      float strokeSize = source.readFloat();
      int textAlpha = source.readInt();
      float shadowRadius = source.readFloat();
      float shadowDx = source.readFloat();
      float shadowDy = source.readFloat();
      int shadowColor = source.readInt();
      int shadowColorBase = source.readInt();
      float lineSpacing = source.readFloat();
      // Booleans travel as ints: only 1 reads as true, so 0 or any other value reads as false.
      boolean isBold = source.readInt() == 1;
      boolean isItalic = source.readInt() == 1;
      float mLastTouchX = source.readFloat();
      float mLastTouchY = source.readFloat();
      float translateX = source.readFloat();
      float translateY = source.readFloat();
      boolean centerText = source.readInt() == 1;
      // Argument order must match the MovableTextViewData constructor's parameters. Many
      // neighbours share a type, so a swap would still compile.
      MovableTextViewData data = new MovableTextViewData(quote, fontPath, fontSize, boxWidth, alignment, textColor, textColorBase, strokeColor, strokeColorBase, strokeSize, textAlpha, shadowRadius, shadowDx, shadowDy, shadowColor, shadowColorBase, lineSpacing, isBold, isItalic, mLastTouchX, mLastTouchY, translateX, translateY, centerText);
      return new MovableTextViewDataParcel(data);
    }

    // Used when reading arrays of this type; every slot starts null.
    public MovableTextViewDataParcel[] newArray(int size) {
      return new MovableTextViewDataParcel[size];
    }
  };
  /**
   * The wrapped data is kept by reference, not copied, so later changes to it show up in the next
   * write.
   */
  public final MovableTextViewData data;
  public MovableTextViewDataParcel(MovableTextViewData data) {
    this.data = data;
  }

  /**
   * Returns 0 because no file descriptors are written.
   */
  public int describeContents() {
    return 0;
  }

  /**
   * Writes 24 values with no header or count and ignores flags, so the reader depends only on
   * order. A null quote or fontPath round-trips as null through writeString and readString.
   */
  public void writeToParcel(Parcel dest, int flags) {
    String quote = data.getQuote();
    dest.writeString(quote);
    String fontPath = data.getFontPath();
    dest.writeString(fontPath);
    int fontSize = data.getFontSize();
    dest.writeInt(fontSize);
    int boxWidth = data.getBoxWidth();
    dest.writeInt(boxWidth);
    int alignment = data.getAlignment();
    dest.writeInt(alignment);
    int textColor = data.getTextColor();
    dest.writeInt(textColor);
    int textColorBase = data.getTextColorBase();
    dest.writeInt(textColorBase);
    int strokeColor = data.getStrokeColor();
    dest.writeInt(strokeColor);
    int strokeColorBase = data.getStrokeColorBase();
    dest.writeInt(strokeColorBase);
    float strokeSize = data.getStrokeSize();
    dest.writeFloat(strokeSize);
    int textAlpha = data.getTextAlpha();
    dest.writeInt(textAlpha);
    float shadowRadius = data.getShadowRadius();
    dest.writeFloat(shadowRadius);
    float shadowDx = data.getShadowDx();
    dest.writeFloat(shadowDx);
    float shadowDy = data.getShadowDy();
    dest.writeFloat(shadowDy);
    int shadowColor = data.getShadowColor();
    dest.writeInt(shadowColor);
    int shadowColorBase = data.getShadowColorBase();
    dest.writeInt(shadowColorBase);
    float lineSpacing = data.getLineSpacing();
    dest.writeFloat(lineSpacing);
    boolean isBold = data.isBold();
    // Encoded as 1 or 0 to match the == 1 check in createFromParcel.
    dest.writeInt(isBold?1:0);
    boolean isItalic = data.isItalic();
    dest.writeInt(isItalic?1:0);
    float mLastTouchX = data.getMLastTouchX();
    dest.writeFloat(mLastTouchX);
    float mLastTouchY = data.getMLastTouchY();
    dest.writeFloat(mLastTouchY);
    float translateX = data.getTranslateX();
    dest.writeFloat(translateX);
    float translateY = data.getTranslateY();
    dest.writeFloat(translateY);
    boolean centerText = data.getCenterText();
    dest.writeInt(centerText?1:0);
  }
}
