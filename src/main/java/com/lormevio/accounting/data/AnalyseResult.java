/*
 * A read-only holder with getters only, and no setters or constructor. Its values come only from
 * whatever fills the fields for the @JsonObject annotation; until then they stay 0 and null. Money
 * totals are doubles, and the rate and comparison values are floats. The biyao group carries only
 * percentages and a suggestion, with no money field of its own.
 */
package com.lormevio.accounting.data;

/**
 * 账单分析结果：支出、收入、记账率，以及可有可无(kewu)、心动(xindong)、必要(biyao)三类消费
 * 与同龄、同性别、同地区用户比较的百分比（0~1）和建议
 */
@JsonObject
public class AnalyseResult {
    private double totalOutMoney;
    private double totalInMoney;
    private float recordRate;
    private String progressHint;

    private double kewuMoney;
    /**
     * Each comparison is a float fraction, so a screen showing percent must scale it, e.g. 0.35
     * reads as 35%.
     */
    private float kewuSameAgePercent;
    private float kewuSameSexPercent;
    private float kewuSameLocPercent;
    private String kewuSuggest;

    private double xindongMoney;
    private float xindongSameAgePercent;
    private float xindongSameSexPercent;
    private float xindongSameLocPercent;
    private String xindongSuggest;

    /**
     * Unlike kewu and xindong, this group starts directly with its percentages; there is no
     * biyaoMoney.
     */
    private float biyaoSameAgePercent;
    private float biyaoSameSexPercent;
    private float biyaoSameLocPercent;
    private String biyaoSuggest;

    public double getTotalOutMoney() {
        return totalOutMoney;
    }

    public double getTotalInMoney() {
        return totalInMoney;
    }

    public float getRecordRate() {
        return recordRate;
    }

    public String getProgressHint() {
        return progressHint;
    }

    public double getKewuMoney() {
        return kewuMoney;
    }

    public float getKewuSameAgePercent() {
        return kewuSameAgePercent;
    }

    public float getKewuSameSexPercent() {
        return kewuSameSexPercent;
    }

    public float getKewuSameLocPercent() {
        return kewuSameLocPercent;
    }

    public String getKewuSuggest() {
        return kewuSuggest;
    }

    public double getXindongMoney() {
        return xindongMoney;
    }

    public float getXindongSameAgePercent() {
        return xindongSameAgePercent;
    }

    public float getXindongSameSexPercent() {
        return xindongSameSexPercent;
    }

    public float getXindongSameLocPercent() {
        return xindongSameLocPercent;
    }

    public String getXindongSuggest() {
        return xindongSuggest;
    }

    public float getBiyaoSameAgePercent() {
        return biyaoSameAgePercent;
    }

    public float getBiyaoSameSexPercent() {
        return biyaoSameSexPercent;
    }

    public float getBiyaoSameLocPercent() {
        return biyaoSameLocPercent;
    }

    public String getBiyaoSuggest() {
        return biyaoSuggest;
    }
}
