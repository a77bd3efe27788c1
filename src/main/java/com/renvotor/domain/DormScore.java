/*
 * Read-only record of one score given to a dormitory. It has no setters or constructor, so its
 * fields are filled only by reflective mapping such as Gson, using the snake_case names as keys.
 */
package com.renvotor.domain;

/**
 * 宿舍的一次评分
 */
public class DormScore {

    private Dormitory dormitory;
    private String info;
    private String comment;
    private String date_str;

    public Dormitory getDormitory() {
        return dormitory;
    }

    public String getInfo() {
        return info;
    }

    public String getComment() {
        return comment;
    }

    public String getDate_str() {
        return date_str;
    }
}
