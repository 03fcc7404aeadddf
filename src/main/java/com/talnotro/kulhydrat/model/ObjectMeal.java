/*
 * Holds one meal entry, with id, name, unit, amount, carbon value and timestamp; each setter
 * assigns its field as given.
 */
package com.talnotro.kulhydrat.model;

/**
 * Class for Meal
 */
public class ObjectMeal {
    /**
     * This field is reached through getMealId and setMealId rather than getId.
     */
    private int Id;
    public int getMealId() {
        return Id;
    }

    public void setMealId(int mealId) {
        this.Id = mealId;
    }

    private String MealName;
    public String getMealName() {
        return MealName;
    }
    public void setMealName(String mealName) {
        this.MealName = mealName;
    }

    private String MealUnit;
    public String getMealUnit() {
        return MealUnit;
    }
    public void setMealUnit(String mealUnit) {
        this.MealUnit = mealUnit;
    }

    /**
     * MealAmount and MealCarbon are doubles that read 0 until set.
     */
    private double MealAmount;
    public double getMealAmount() {
        return MealAmount;
    }
    public void setMealAmount(double mealAmount) {
        this.MealAmount = mealAmount;
    }

    private double MealCarbon;
    public double getMealCarbon() {
        return MealCarbon;
    }
    public void setMealCarbon(double mealCarbon) {
        this.MealCarbon = mealCarbon;
    }

    private long MealTimestamp;
    public long getMealTimestamp() {
        return MealTimestamp;
    }
    public void setMealTimestamp(long mealTimestamp) {
        this.MealTimestamp = mealTimestamp;
    }
}
