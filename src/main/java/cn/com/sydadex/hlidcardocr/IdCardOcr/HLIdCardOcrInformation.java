/*
 * Holds one recognised ID card as public strings; each starts empty and is replaced through its
 * setter.
 */
package cn.com.sydadex.hlidcardocr.IdCardOcr;

/**
 * 身份证识别结果。公开字段由HLNetworkUtils按服务器返回的同名字段通过setter填充
 */
public class HLIdCardOcrInformation {
    /** 姓名 */
    public String name = "";
    /** 性别 */
    public String sex = "";
    /** 民族 */
    public String nation = "";
    /** 出生年、月、日，birthday由三者合成为yyyy-MM-dd */
    public String birthYear = "";
    /**
     * Month and day are kept as text exactly as received, with no padding or range check.
     */
    public String birthMonth = "";
    public String birthDay = "";
    /**
     * setBirthday stores whatever it is given; none of the setters here builds it from the year,
     * month and day parts.
     */
    public String birthday = "";
    /** 住址 */
    public String address = "";
    /** 公民身份号码 */
    public String idNumber = "";
    /** 签发机关 */
    public String issueAuthority = "";
    /** 有效期限 */
    public String validPeriod = "";

    /**
     * Each setter stores its argument as given, null included, so a field read later may be null
     * rather than empty.
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    public void setBirthYear(String birthYear) {
        this.birthYear = birthYear;
    }

    public void setBirthMonth(String birthMonth) {
        this.birthMonth = birthMonth;
    }

    public void setBirthDay(String birthDay) {
        this.birthDay = birthDay;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public void setIssueAuthority(String issueAuthority) {
        this.issueAuthority = issueAuthority;
    }

    public void setValidPeriod(String validPeriod) {
        this.validPeriod = validPeriod;
    }
}
