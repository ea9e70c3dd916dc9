/*
 * Holds a list of wish types. Each item has an id, a name, a money amount and a count, and can
 * also be built directly through either constructor. The list is stored and returned by reference,
 * and money is kept as a String, so callers must parse it for arithmetic.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

import java.util.List;

@JsonObject
public class WishTypeResponse {

    private List<WishTypeItem> wishTypes;

    public List<WishTypeItem> getWishTypes() {
        return wishTypes;
    }

    public void setWishTypes(List<WishTypeItem> wishTypes) {
        this.wishTypes = wishTypes;
    }

    @JsonObject
    public static class WishTypeItem{
        private String typeid;
        private String typename;
        private String money;
        private int count;

        /**
         * Leaves typeid null and count 0, so items built this way carry no id. Use the
         * four-argument form when an id and count are known.
         */
        public WishTypeItem(String typename, String money){
            this.typename = typename;
            this.money = money;
        }

        public WishTypeItem(String typeid, String typename, String money, int count) {
            this.typeid = typeid;
            this.typename = typename;
            this.money = money;
            this.count = count;
        }

        public String getTypeid() {
            return typeid;
        }

        public void setTypeid(String typeid) {
            this.typeid = typeid;
        }

        public String getTypename() {
            return typename;
        }

        public void setTypename(String typename) {
            this.typename = typename;
        }

        public String getMoney() {
            return money;
        }

        public void setMoney(String money) {
            this.money = money;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }
}
