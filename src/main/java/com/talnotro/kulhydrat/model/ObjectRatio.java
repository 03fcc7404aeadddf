/*
 * Holds a named ratio value, built either with the three-argument constructor or with the empty
 * one followed by setters.
 */
package com.talnotro.kulhydrat.model;

/**
 * Class for ratio
 */
public class ObjectRatio {
    private int RatioId;
    public int getRatioId() {
        return RatioId;
    }
    public void setRatioId(int ratioId) {
        this.RatioId = ratioId;
    }

    private String RatioName;
    public String getRatioName() {
        return RatioName;
    }
    public void setRatioName(String ratioName) {
        RatioName = ratioName;
    }

    private float Ratio;
    public float getRatio() {
        return Ratio;
    }
    public void setRatio(float ratio) {
        this.Ratio = ratio;
    }

    // Constructors
    public ObjectRatio(int ratioId, String ratioName, float ratio) {
        this.RatioId = ratioId;
        this.RatioName = ratioName;
        this.Ratio = ratio;
    }

    /**
     * Leaves RatioId at 0, RatioName null and Ratio at 0f until the setters are called.
     */
    public ObjectRatio() {

    }

}
