/*
 * Holds one card's data: identity, title texts, amount and unit, nutrition values, flags,
 * category, and image fields, with getters and setters that only assign. The class has no
 * validation or logic, and unset numbers read 0, booleans false and strings null. UpdateHelper
 * reads the id and image fields to build download URLs and cache file names.
 */
package com.talnotro.kulhydrat.model;

/**
 * Class for card
 */
public class ObjectCard {
    // Card properties
    private int CardId;
    private boolean IsFavourite;
    private String Title;

    private boolean IsMine;
    /**
     * Together with imageMediaName, this forms the cache file name "id_name" when the image is
     * downloaded.
     */
    private int imageMediaId;
    private String imageMediaName;
    /**
     * Stays null until setLocalPath is called; downloaded paths are stored through DBAdapter by
     * card id, not on this object.
     */
    private String localPath;

    /**
     * Kept separately from CardId; this class does not link the two values.
     */
    private int umbracoId;

    /**
     * getId and setId read and write CardId; this value is the identifier round-tripped through
     * the image downloader.
     */
    public int getId() {
        return CardId;
    }
    public void setId(int id) {CardId = id; }

    public String getTitle() {
        return Title;
    }
    public void setTitle(String title) {
        Title = title;
    }

    private String TitleDetails;
    public String getTitleDetails() {
        return TitleDetails;
    }
    public void setTitleDetails(String titleDetails) {
        TitleDetails = titleDetails;
    }

    private double UnitAmount;
    public double getUnitAmount() {
        return UnitAmount;
    }
    public void setUnitAmount(double unitAmount) {
        UnitAmount = unitAmount;
    }

    private String Unit;
    public String getUnit() {
        return Unit;
    }
    public void setUnit(String unit) {
        Unit = unit;
    }

    /**
     * Carbon and UnitAmount are doubles, energy is an int and the other nutrition values are
     * floats; values are stored as given, with no rounding.
     */
    private double Carbon;
    public double getCarbon() {
        return Carbon;
    }
    public void setCarbon(double carbon) {
        Carbon = carbon;
    }

    private int Energy;
    public int getEnergy() {
        return Energy;
    }
    public void setEnergy(int energy) {
        Energy = energy;
    }

    private float FibreDietary;
    public float getFibreDietary() {
        return FibreDietary;
    }
    public void setFibreDietary(float fibreDietary) {
        FibreDietary = fibreDietary;
    }

    private float Sugar;
    public float getSugar() {
        return Sugar;
    }
    public void setSugar(float sugar) {
        Sugar = sugar;
    }

    private float Fat;
    public float getFat() {
        return Fat;
    }
    public void setFat(float fat) {
        Fat = fat;
    }

    private float FatSaturated;
    public float getFatSaturated() {
        return FatSaturated;
    }
    public void setFatSaturated(float fatSaturated) {
        FatSaturated = fatSaturated;
    }

    /**
     * A relative path: UpdateHelper appends it to the service base URL before downloading.
     */
    private String ImagePath;
    public String getImagePath() {
        return ImagePath;
    }
    public void setImagePath(String imagePath) {
        ImagePath = imagePath;
    }

    private String Category;
    public String getCategory() {
        return Category;
    }
    public void setCategory(String category) {
        Category = category;
    }

    private boolean IsHealthy;
    public boolean isHealthy() {
        return IsHealthy;
    }
    public void setIsHealthy(boolean isHealthy) {
        IsHealthy = isHealthy;
    }

    private boolean IsTempAddedCarb;
    public boolean isTempAddedCarb() {
        return IsTempAddedCarb;
    }
    public void setIsTempAddedCarb(boolean isTempAddedCarb) {
        IsTempAddedCarb = isTempAddedCarb;
    }

    public boolean isMine() { return IsMine; }
    public void setIsMine(boolean isMine) { this.IsMine = isMine; }

    public boolean isFavourite() { return IsFavourite; }
    public void setIsFavourite(boolean isFavourite) { this.IsFavourite = isFavourite; }

    public void setImageMediaId (int imageMediaId) {
        this.imageMediaId = imageMediaId;
    }

    public int getImageMediaId() {
        return imageMediaId;
    }

    public String getImageMediaName() {
        return imageMediaName;
    }

    public void setImageMediaName(String imageMediaName) {
        this.imageMediaName = imageMediaName;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public int getUmbracoId() {
        return umbracoId;
    }

    public void setUmbracoId(int umbracoId) {
        this.umbracoId = umbracoId;
    }
}
