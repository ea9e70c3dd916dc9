/*
 * Holds the three strings of a patch result (patch_id, tinker_id and url). The fields keep their
 * snake_case names and are package-private, while the public accessors use camelCase names over
 * the same fields.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

@JsonObject
public class PatchResult {

    String patch_id;
    String tinker_id;
    String url;

    /**
     * The output is labelled Result rather than the class name, and each value is quoted. A null
     * field prints as the text null.
     */
    @Override
    public String toString() {
        return "Result{" +
                "patch_id='" + patch_id + '\'' +
                ", tinker_id='" + tinker_id + '\'' +
                ", url='" + url + '\'' +
                '}';
    }

    public String getPatchId() {
            return patch_id;
        }

        public void setPatchId(String patch_id) {
            this.patch_id = patch_id;
        }

        public String getTinkerId() {
            return tinker_id;
        }

        public void setTinkerId(String tinker_id) {
            this.tinker_id = tinker_id;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

}
