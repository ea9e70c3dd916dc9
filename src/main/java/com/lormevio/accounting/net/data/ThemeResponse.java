/*
 * Maps the theme configuration payload with Gson's @SerializedName: the list binds to the
 * themeconfig key, and each item's url binds to ANDROIDHREF. name has no annotation, so its field
 * name is also its key.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@JsonObject
public class ThemeResponse{

    @SerializedName(value = "themeconfig")
    private List<ThemeItem> themeList;

    public List<ThemeItem> getThemeList() {
        return themeList;
    }

    public void setThemeList(List<ThemeItem> themeList) {
        this.themeList = themeList;
    }

    @JsonObject
    public static class ThemeItem{
        private String name;

        /**
         * Because the annotation fixes the key, the Java field name url can change without
         * affecting the mapping.
         */
        @SerializedName(value = "ANDROIDHREF")
        private String url;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
