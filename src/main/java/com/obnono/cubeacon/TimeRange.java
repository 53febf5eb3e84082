/*
 * Holds an immutable pair of start and end times that can travel through an Android Parcel.
 */
package com.obnono.cubeacon;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Contains a time range.
 */
final class TimeRange implements Parcelable {
  final long startTime;
  final long endTime;

  /**
   * Constructs a TimeRange instance from the giving startTime and endTime.
   */
  public TimeRange(long startTime, long endTime) {
    // Any pair is accepted, including an end before the start.
    this.startTime = startTime;
    this.endTime = endTime;
  }

  public static final Parcelable.Creator<TimeRange> CREATOR = new Creator<TimeRange>() {
    @Override
    public TimeRange createFromParcel(Parcel source) {
      // The two longs are read in the order writeToParcel writes them: start first, then end.
      // Swapping either order would exchange the two times.
      long startTime = source.readLong();
      long endTime = source.readLong();
      return new TimeRange(startTime, endTime);
    }

    @Override
    public TimeRange[] newArray(int size) {
      return new TimeRange[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(startTime);
    dest.writeLong(endTime);
  }
}
