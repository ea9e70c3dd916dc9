/*
 * Builds the table of custom skin attributes, keyed by attribute name, where each entry applies
 * one resource from the current skin to a matching view. Every handler checks the view's type
 * first and does nothing for other views. It also leaves the view unchanged when the skin has no
 * value for the name. Each call creates a new map and new handlers.
 */
package com.lormevio.accounting.util;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.lormevio.accounting.ui.CodeView;
import com.lormevio.accounting.ui.JZImageView;

import java.util.HashMap;
import java.util.Map;

public class ViewAttributes {
    public static Map<String, com.skin.core.attr.SkinAttrHandler> createAttributeHandlers() {
        Map<String, com.skin.core.attr.SkinAttrHandler> attrs = new HashMap<>();

        // Each handler's getAttrName returns the same string as its map key.
        attrs.put("srcCompat", new com.skin.core.attr.SkinAttrHandler() {
            @Override
            public String getAttrName() {
                return "srcCompat";
            }

            @Override
            public void apply(com.skin.core.SkinConfig context, View view, String resName) {
                if (view instanceof ImageView) {
                    // Unlike the color handlers, this one ignores the passed SkinConfig and takes
                    // the drawable from the SkinManager singleton's current config.
                    Drawable drawable = com.skin.core.SkinManager.getInstance().getSkinConfig().getDrawable(resName);
                    if (drawable != null) {
                        ((ImageView) view).setImageDrawable(drawable);
                    }
                }
            }
        });

        // The three JZImageView handlers differ only in the setter they call: setStroke, setFill
        // or setImageColor.
        attrs.put("jzStrokeColor", new com.skin.core.attr.SkinAttrHandler() {
            @Override
            public String getAttrName() {
                return "jzStrokeColor";
            }

            @Override
            public void apply(com.skin.core.SkinConfig context, View view, String attrValue) {
                if (view instanceof JZImageView) {
                    // A getColor result of -1 is treated as no color, so the stroke is left as it
                    // is; the fill, image and code-text handlers below follow the same rule.
                    int color = context.getColor(attrValue);
                    if (color != -1) {
                        ((JZImageView) view).setStroke(color);
                    }
                }
            }
        });

        attrs.put("jzFillColor", new com.skin.core.attr.SkinAttrHandler() {
            @Override
            public String getAttrName() {
                return "jzFillColor";
            }

            @Override
            public void apply(com.skin.core.SkinConfig context, View view, String attrValue) {
                if (view instanceof JZImageView) {
                    int color = context.getColor(attrValue);
                    if (color != -1) {
                        ((JZImageView) view).setFill(color);
                    }
                }
            }
        });

        attrs.put("jzImageColor", new com.skin.core.attr.SkinAttrHandler() {
            @Override
            public String getAttrName() {
                return "jzImageColor";
            }

            @Override
            public void apply(com.skin.core.SkinConfig context, View view, String attrValue) {
                if (view instanceof JZImageView) {
                    int color = context.getColor(attrValue);
                    if (color != -1) {
                        ((JZImageView) view).setImageColor(color);
                    }
                }
            }
        });

        attrs.put("codeTextColor", new com.skin.core.attr.SkinAttrHandler() {
            @Override
            public String getAttrName() {
                return "codeTextColor";
            }

            @Override
            public void apply(com.skin.core.SkinConfig context, View view, String attrValue) {
                if (view instanceof CodeView) {
                    int color = context.getColor(attrValue);
                    if (color != -1) {
                        ((CodeView) view).setCodeTextColor(color);
                    }
                }
            }
        });

        return attrs;
    }
}
