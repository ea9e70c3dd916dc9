/*
 * Holds a response code, a description and a nested UserTree record, with getters only on the
 * outer class. UserTree keeps a user id, two image strings, a sign-in date string and an integer
 * sign-in value. These fields are package-visible, so code in this package can read or change them
 * directly as well as through the accessors.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

/**
 * 说明：摇钱树返回结果
 */
@JsonObject
public class UserTreeData {
    private UserTree userTree;
    private int code;
    private String desc;

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public UserTree getUserTree() {
        return userTree;
    }

    @JsonObject
    public static class UserTree {
        String cuserid;
        String userTreeImg;
        String wateringImg;
        String isignindate;
        /**
         * A raw int with no boolean mapping here; getIsignin returns exactly the stored number.
         */
        int isignin;

        public String getCuserid() {
            return cuserid;
        }

        public void setCuserid(String cuserid) {
            this.cuserid = cuserid;
        }

        public int getIsignin() {
            return isignin;
        }

        public void setIsignin(int isignin) {
            this.isignin = isignin;
        }

        public String getIsignindate() {
            return isignindate;
        }

        public void setIsignindate(String isignindate) {
            this.isignindate = isignindate;
        }

        public String getUserTreeImg() {
            return userTreeImg;
        }

        public void setUserTreeImg(String userTreeImg) {
            this.userTreeImg = userTreeImg;
        }

        public String getWateringImg() {
            return wateringImg;
        }

        public void setWateringImg(String wateringImg) {
            this.wateringImg = wateringImg;
        }

    }
}
