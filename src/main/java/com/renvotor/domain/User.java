/*
 * Logged-in user, mapped from the server's login JSON and stored locally as that JSON. Every field
 * is read-only except the nested dormitory, which can be replaced when the user picks a room.
 */
package com.renvotor.domain;

/**
 * 登录用户，由服务器返回的json生成
 */
public class User {

    private String account;
    private String email;
    private String name;
    private String nickname;
    /**
     * In the test data the manager account has role 1.
     */
    private int role;
    private int state;
    private String info;
    /**
     * The user's dormitory is a nested object in the same JSON and is null while no room is
     * linked.
     */
    private Dormitory dormitory;

    public String getAccount() {
        return account;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getNickname() {
        return nickname;
    }

    public int getRole() {
        return role;
    }

    public int getState() {
        return state;
    }

    public String getInfo() {
        return info;
    }

    public Dormitory getDormitory() {
        return dormitory;
    }

    /**
     * The only setter on User, so a room chosen after login can be written into the stored user
     * without rebuilding the rest.
     */
    public void setDormitory(Dormitory dormitory) {
        this.dormitory = dormitory;
    }
}
