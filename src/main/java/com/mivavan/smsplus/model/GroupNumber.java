/*
 * Holds one phone number assigned to a group, together with its contact details. It is built
 * through Builder and carried between components as a Parcelable whose reader and writer share one
 * field order.
 */
package com.mivavan.smsplus.model;

import android.os.Parcel;
import android.os.Parcelable;

public class GroupNumber extends ContactInfo implements Parcelable {
    public long id = -1;
    public long groupId = -1;

    GroupNumber() {
    }

    /**
     * Order must match writeToParcel. id is not set by Builder, so built numbers keep -1 until
     * assigned elsewhere.
     */
    private GroupNumber(Parcel source) {
        id = source.readLong();
        groupId = source.readLong();
        setNumber(source.readString());
        name = source.readString();
        inContactBook = source.readInt() != 0;
        photoUri = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(groupId);
        dest.writeString(getNumber());
        dest.writeString(name);
        dest.writeInt(inContactBook ? 1 : 0);
        dest.writeString(photoUri);
    }

    /**
     * All setters mutate the single instance that build returns.
     */
    public static class Builder {
        private GroupNumber n = new GroupNumber();

        public GroupNumber build() {
            return n;
        }

        public Builder setGroupId(long id) {
            n.groupId = id;
            return this;
        }

        public Builder setNumber(String number) {
            n.setNumber(number);
            return this;
        }

        public Builder setName(String name) {
            n.name = name;
            return this;
        }
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public GroupNumber createFromParcel(Parcel source) {
            return new GroupNumber(source);
        }

        public GroupNumber[] newArray(int size) {
            return new GroupNumber[size];
        }
    };

}
