/*
 * Immutable member entry holding an id, a selected flag, a display name and an integer index,
 * which can travel between Android components as a Parcelable or be written with Java
 * serialization. equals and hashCode use only memberId, so entries that differ only in name, flag
 * or index count as the same member in sets and maps.
 */
package com.lormevio.accounting.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.lormevio.accounting.util.AppUtils;

import java.io.Serializable;

public class FormMember implements Parcelable, Serializable{
    public final String memberId;
    public final boolean selected;
    public final String memberName;
    public final int memberIndex;
    /**
     * The index arrives as text and is turned into an int by AppUtils.parseInt.
     */
    public FormMember(String memberId, boolean selected, String memberName, String memberIndex) {
        this.memberId = memberId;
        this.selected = selected;
        this.memberName = memberName;
        this.memberIndex = AppUtils.parseInt(memberIndex);
    }


    /**
     * Fields must be read in exactly the order writeToParcel writes them; the boolean travels as a
     * byte, with 0 meaning false.
     */
    protected FormMember(Parcel in) {
        memberId = in.readString();
        selected = in.readByte() != 0;
        memberName = in.readString();
        memberIndex = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(memberId);
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeString(memberName);
        dest.writeInt(memberIndex);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FormMember> CREATOR = new Creator<FormMember>() {
        @Override
        public FormMember createFromParcel(Parcel in) {
            return new FormMember(in);
        }

        @Override
        public FormMember[] newArray(int size) {
            return new FormMember[size];
        }
    };

    /**
     * memberId must be non-null on both objects, because it is dereferenced here and in hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof FormMember && ((FormMember) obj).memberId.equals(this.memberId);
    }

    @Override
    public int hashCode() {
        return memberId.hashCode();
    }

}
