/*
 * Holds the startup payload, which has two independent parts: the startup parameters and the
 * invitation info. The parameters nest a text image whose items carry styling and text, plus a
 * home animation. Every class here is a plain bean marked @JsonObject, with no logic beyond
 * accessors and two toString methods. A nested object or list that is never set stays null, and
 * int fields stay 0.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

import java.util.List;

/**
 * Either part may be null, so callers must check getStartupParameter() and getInvitation() before
 * reaching into nested fields.
 */
@JsonObject
public class StartupResponse {
    private StartupParameter startupParameter;

    private InvitationInfo invitation;

    public StartupParameter getStartupParameter() {
        return startupParameter;
    }

    public void setStartupParameter(StartupParameter startupParameter) {
        this.startupParameter = startupParameter;
    }

    public InvitationInfo getInvitation() {
        return invitation;
    }

    public void setInvitation(InvitationInfo invitation) {
        this.invitation = invitation;
    }

    /**
     * open, type and startVer are raw ints that are stored and returned unchanged. No range or
     * validation is applied here.
     */
    @JsonObject
    public static class StartupParameter {
        private int open;

        private int type;

        private String homeheaderbg;


        private TextImage textImg;

        private int startVer;
        //首页动画
        private HomeAnimation dynamicPicture;

        public HomeAnimation getDynamicPicture() {
            return dynamicPicture;
        }

        public void setDynamicPicture(HomeAnimation dynamicPicture) {
            this.dynamicPicture = dynamicPicture;
        }

        public String getHomeheaderbg() {
            return homeheaderbg;
        }

        public void setHomeheaderbg(String homeheaderbg) {
            this.homeheaderbg = homeheaderbg;
        }


        public int getOpen() {
            return open;
        }

        public void setOpen(int open) {
            this.open = open;
        }

        public int getStartVer() {
            return startVer;
        }

        public void setStartVer(int startVer) {
            this.startVer = startVer;
        }

        public TextImage getTextImg() {
            return textImg;
        }

        public void setTextImg(TextImage textImg) {
            this.textImg = textImg;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        /**
         * Keeps one image URL and its text items. getImageUrl and getImgUrl are two names for the
         * same field, but only setImgUrl writes it.
         */
        @JsonObject
        public static class TextImage {
            private String imgUrl;

            /**
             * The setter stores the given list reference as is. Later changes made through that
             * list are therefore seen by every reader of getTexts().
             */
            private List<TextItem> texts;

            public String getImageUrl() {
                return imgUrl;
            }

            public String getImgUrl() {
                return imgUrl;
            }

            public void setImgUrl(String imgUrl) {
                this.imgUrl = imgUrl;
            }

            public List<TextItem> getTexts() {
                return texts;
            }

            public void setTexts(List<TextItem> texts) {
                this.texts = texts;
            }

            @JsonObject
            public static class TextItem {
                private String color;

                private int fontSize;

                private String textAuthor;

                private String textContent;

                /**
                 * The log label is Texts even though the class is TextItem. Null color, author or
                 * content values print as null inside the quotes.
                 */
                @Override
                public String toString() {
                    final StringBuilder sb = new StringBuilder("Texts{");
                    sb.append("color='").append(color).append('\'');
                    sb.append(", fontSize=").append(fontSize);
                    sb.append(", textAuthor='").append(textAuthor).append('\'');
                    sb.append(", textContent='").append(textContent).append('\'');
                    sb.append('}');
                    return sb.toString();
                }

                public String getColor() {
                    return color;
                }

                public void setColor(String color) {
                    this.color = color;
                }

                public int getFontSize() {
                    return fontSize;
                }

                public void setFontSize(int fontSize) {
                    this.fontSize = fontSize;
                }

                /**
                 * getText and getEditor are aliases: they read the same fields as getTextContent
                 * and getTextAuthor. Changing either field affects both names in the pair.
                 */
                public String getText() {
                    return textContent;
                }

                public String getEditor() {
                    return textAuthor;
                }

                public String getTextAuthor() {
                    return textAuthor;
                }

                public void setTextAuthor(String textAuthor) {
                    this.textAuthor = textAuthor;
                }

                public String getTextContent() {
                    return textContent;
                }

                public void setTextContent(String textContent) {
                    this.textContent = textContent;
                }
            }
        }

        @JsonObject
        public static class HomeAnimation {
            private String homeAnimBg;

            private String homelottie;

            /**
             * 首页 lottie 动画资源压缩包地址
             */
            public String getZipUrl() {
                return homelottie;
            }

            public String getHomeAnimBg() {
                return homeAnimBg;
            }

            public void setHomeAnimBg(String homeAnimBg) {
                this.homeAnimBg = homeAnimBg;
            }

            /**
             * Reads the same homelottie field as getZipUrl, so the two getters always agree.
             * setHomelottie is the only writer.
             */
            public String getHomelottie() {
                return homelottie;
            }

            public void setHomelottie(String homelottie) {
                this.homelottie = homelottie;
            }
        }
    }

    /**
     * Pairs a raw int state with a URL. The state is not interpreted here and stays 0 unless it is
     * set.
     */
    @JsonObject
    public static class InvitationInfo {
        private int state;

        private String url;

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
