/*
 * Wraps the short profile of another account. The nested SimpleUser is filled by Gson and also
 * implements Parcelable, so it can travel in Intents and Bundles.
 */
package com.lormevio.accounting.net.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.lormevio.accounting.data.JsonObject;

/**
 * 账户的简要信息（绑定、合并账户时展示另一个账户）
 */
@JsonObject
public class SimpleUserData {
    private SimpleUser user;

    public SimpleUser getUser() {
        return user;
    }

    @JsonObject
    public static class SimpleUser implements Parcelable {
        private String userId;
        private String mobileNo;
        private String nickName;
        private String icon;

        /**
         * A no-argument constructor is kept beside the protected Parcel constructor, so plain
         * creation still works.
         */
        public SimpleUser() {
        }

        public String getUserId() {
            return userId;
        }

        public String getMobileNo() {
            return mobileNo;
        }

        public String getNickName() {
            return nickName;
        }

        public String getIcon() {
            return icon;
        }

        @Override
        public int describeContents() {
            // Returns 0 because only strings are written, no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // This write order must match the read order in SimpleUser(Parcel); swapping any two
            // lines would silently exchange field values, since all four fields are strings.
            dest.writeString(this.userId);
            dest.writeString(this.mobileNo);
            dest.writeString(this.nickName);
            dest.writeString(this.icon);
        }

        protected SimpleUser(Parcel in) {
            this.userId = in.readString();
            this.mobileNo = in.readString();
            this.nickName = in.readString();
            this.icon = in.readString();
        }

        /**
         * CREATOR is the static field Android looks up to rebuild a SimpleUser from a Parcel;
         * newArray only allocates and leaves every slot null.
         */
        public static final Creator<SimpleUser> CREATOR = new Creator<SimpleUser>() {
            @Override
            public SimpleUser createFromParcel(Parcel source) {
                return new SimpleUser(source);
            }

            @Override
            public SimpleUser[] newArray(int size) {
                return new SimpleUser[size];
            }
        };
    }
}
