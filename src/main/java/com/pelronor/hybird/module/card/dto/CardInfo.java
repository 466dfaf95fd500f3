/*
 * Holds the person number and the password entered on the reader keypad, matching the personno and
 * Password keys that CardOperate returns.
 */
package com.pelronor.hybird.module.card.dto;

/**
 * 读卡返回的卡片信息
 */
public class CardInfo {
    /** 用户编号（身份证号） */
    private String personno;
    /** 持卡人在读卡器键盘输入的密码 */
    private String password;

    public String getPersonno() {
        return personno;
    }

    public void setPersonno(String personno) {
        this.personno = personno;
    }
}
