/*
 * Holds a region's ID, its name and optional major and minor numbers, and carries them across
 * Android Parcels. The public constructor normalizes the ID and name, while the Parcel constructor
 * takes back the stored values as they are. A null major or minor is written as -1 and read back
 * as null, so a real value of -1 also comes back as null.
 */
package com.obnono.cubeacon;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Contains basic information about a Region.
 */
class RegionInfo implements Parcelable {
  enum Transition {
    INSIDE, OUTSIDE
  }

  private final String regionId;
  private final String regionName;
  private final Integer major;
  private final Integer minor;

  RegionInfo(String regionId, String regionName, Integer major, Integer minor) {
    this.regionId = IdNormalizer.normalize(regionId);
    // A null name stays null rather than going through normalization.
    this.regionName = regionName != null ? GeoHelper.normalizeName(regionName) : regionName;
    this.major = major;
    this.minor = minor;
  }

  /**
   * Returns the ID of the region.
   */
  String getRegionId() {
    return this.regionId;
  }

  /**
   * Returns the name of the region.
   */
  String getRegionName() {
    return this.regionName;
  }

  Integer getMajor() {
    return major;
  }

  Integer getMinor() {
    return minor;
  }

  public static final Parcelable.Creator<RegionInfo> CREATOR = new Creator<RegionInfo>() {
    @Override
    public RegionInfo createFromParcel(Parcel source) {
      return new RegionInfo(source);
    }

    @Override
    public RegionInfo[] newArray(int size) {
      return new RegionInfo[size];
    }
  };

  /**
   * Reads the fields in the same order writeToParcel writes them, so changing one order without
   * the other mixes up the fields.
   */
  private RegionInfo(Parcel in) {
    this.regionId = in.readString();
    this.regionName = in.readString();
    Integer major = in.readInt();
    if (major == -1) {
      major = null;
    }
    this.major = major;
    Integer minor = in.readInt();
    if (minor == -1) {
      minor = null;
    }
    this.minor = minor;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(regionId);
    dest.writeString(regionName);
    dest.writeInt(major == null ? -1 : major);
    dest.writeInt(minor == null ? -1 : minor);
  }
}
