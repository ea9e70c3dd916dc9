/*
 * A Gson-read reply holding one nested profile. Its fields are private and can only be read
 * through getters.
 */
package com.lormevio.accounting.data;

/**
 * 用户资料（账单分析填写的性别、出生年份、地区），未填写时profile为null
 */
@JsonObject
public class UserProfileResult {
    private UserProfile profile;

    public UserProfile getProfile() {
        return profile;
    }

    @JsonObject
    public static class UserProfile {
        /**
         * 1 男，2 女，0 未填写
         */
        private int sex;
        /**
         * A primitive int, so it reads 0 when the JSON leaves it out.
         */
        private int birthYear;
        private String province;
        private String city;

        public int getSex() {
            return sex;
        }

        public int getBirthYear() {
            return birthYear;
        }

        public String getProvince() {
            return province;
        }

        public String getCity() {
            return city;
        }
    }
}
