/*
 * Dormitory record with a numeric id, a building number, a display name and a flag. Only the flag
 * can be changed after the record is mapped from JSON.
 */
package com.renvotor.domain;

/**
 * 宿舍
 */
public class Dormitory {

    private int id;
    private int dorm_num;
    private String dorm_name;
    private String flag;

    public int getId() {
        return id;
    }

    public int getDorm_num() {
        return dorm_num;
    }

    public String getDorm_name() {
        return dorm_name;
    }

    public String getFlag() {
        return flag;
    }

    /**
     * flag is the one field with a setter, so it alone can be changed on a dormitory after it is
     * built.
     */
    public void setFlag(String flag) {
        this.flag = flag;
    }
}
