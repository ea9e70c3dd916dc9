/*
 * Stand-in for the maker's statistics library (com.youyu.yystat), which can't be had here.
 */
package com.youyu.yystat.config;

import android.content.Context;
import android.os.Build;

/**
 * What the statistics are reported under: app, channel, version, user and device.
 */
public class StatConfig {

    private final String appKey;
    private final String appName;
    private final String source;
    private final String version;
    private final String sourceId;
    private final String channel;
    private final String userId;
    private final String packageName;
    private final String device;

    private StatConfig(Builder builder, Context context) {
        this.appKey = builder.appKey;
        this.appName = builder.appName;
        this.source = builder.source;
        this.version = builder.version;
        this.sourceId = builder.sourceId;
        this.channel = builder.channel;
        this.userId = builder.userId;
        this.packageName = context.getPackageName();
        this.device = Build.BRAND + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppName() {
        return appName;
    }

    public String getSource() {
        return source;
    }

    public String getVersion() {
        return version;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getChannel() {
        return channel;
    }

    public String getUserId() {
        return userId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDevice() {
        return device;
    }

    @Override
    public String toString() {
        return "StatConfig{appKey=" + appKey + ", appName=" + appName + ", source=" + source
                + ", version=" + version + ", sourceId=" + sourceId + ", channel=" + channel
                + ", userId=" + userId + ", package=" + packageName + ", device=" + device + "}";
    }

    public static class Builder {
        private String appKey;
        private String appName;
        private String source;
        private String version;
        private String sourceId;
        private String channel;
        private String userId;

        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setAppName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder setSource(String source) {
            this.source = source;
            return this;
        }

        public Builder setVersion(String version) {
            this.version = version;
            return this;
        }

        public Builder setSourceId(String sourceId) {
            this.sourceId = sourceId;
            return this;
        }

        public Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public StatConfig build(Context context) {
            return new StatConfig(this, context.getApplicationContext());
        }
    }
}
