/*
 * Holds three strings in a fixed order, with a getter and setter for each. No field is checked for
 * null, and equals and hashCode are not overridden, so two triples with equal texts still compare
 * as different objects.
 */
package com.lormevio.accounting.data;

public class TextTriple {
    private String firstText;
    private String secondText;
    private String thirdText;

    public TextTriple(String firstText, String secondText, String thirdText) {
        this.firstText = firstText;
        this.secondText = secondText;
        this.thirdText = thirdText;
    }

    public String getFirstText() {
        return firstText;
    }

    public void setFirstText(String firstText) {
        this.firstText = firstText;
    }

    public String getSecondText() {
        return secondText;
    }

    public void setSecondText(String secondText) {
        this.secondText = secondText;
    }

    public String getThirdText() {
        return thirdText;
    }

    public void setThirdText(String thirdText) {
        this.thirdText = thirdText;
    }
}
