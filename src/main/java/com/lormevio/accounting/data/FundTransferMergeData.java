/*
 * Carries a pair of UserCharge records, a source and a target, across Android components as a
 * Parcelable.
 */
package com.lormevio.accounting.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.lormevio.accounting.db.UserCharge;

public class FundTransferMergeData implements Parcelable {
    private UserCharge sourceCharge;
    private UserCharge targetCharge;

    /**
     * Leaves both charges null until the setters are called.
     */
    public FundTransferMergeData() {

    }

    public FundTransferMergeData(UserCharge sourceCharge, UserCharge targetCharge) {
        this.sourceCharge = sourceCharge;
        this.targetCharge = targetCharge;
    }

    /**
     * Reads the source, then the target, in the same order writeToParcel writes them; swapping
     * either side would exchange the two charges. UserCharge's class loader is used to find its
     * Creator.
     */
    protected FundTransferMergeData(Parcel in) {
        sourceCharge = in.readParcelable(UserCharge.class.getClassLoader());
        targetCharge = in.readParcelable(UserCharge.class.getClassLoader());
    }

    public static final Creator<FundTransferMergeData> CREATOR = new Creator<FundTransferMergeData>() {
        @Override
        public FundTransferMergeData createFromParcel(Parcel in) {
            return new FundTransferMergeData(in);
        }

        @Override
        public FundTransferMergeData[] newArray(int size) {
            return new FundTransferMergeData[size];
        }
    };

    public UserCharge getSourceCharge() {
        return sourceCharge;
    }

    public void setSourceCharge(UserCharge sourceCharge) {
        this.sourceCharge = sourceCharge;
    }

    public UserCharge getTargetCharge() {
        return targetCharge;
    }

    public void setTargetCharge(UserCharge targetCharge) {
        this.targetCharge = targetCharge;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each charge is written through its own writeToParcel with the flags passed in, so
        // UserCharge must itself be Parcelable.
        dest.writeParcelable(sourceCharge, flags);
        dest.writeParcelable(targetCharge, flags);
    }
}
