/*
 * Holds one settings entry: a key, a number, a flag string, whether the entry is a switch, a
 * string value, a boolean value, a title and a result text. The constructor sets every value, and
 * each one can be replaced later through its setter; the class keeps no other state and runs no
 * logic.
 */
package com.selvatix.mobile.market.beans;

public class SettingBean {
    private int num;
    private String flag;
    private boolean isSwitch;
    private boolean spValueBoolean;
    private String spValueString;
    private String sTitle;
    private String sResult;
    private String spKey;

    /**
     *
     * @param flag      buttonFlag
     * @param isSwitch  按键是否为Switch
     */
    public SettingBean(String spKey,int num ,String flag ,boolean isSwitch ,String spValueString
    ,boolean spValueBoolean ,String sTitle ,String sResult){
        // The constructor's argument order differs from the field order: spKey comes first, and
        // the string value comes before the boolean value. All eight arguments are stored as
        // given, with no checks.
        this.num = num;
        this.flag=flag;
        this.spValueString =spValueString;
        this.spValueBoolean =spValueBoolean;
        this.isSwitch = isSwitch;
        this.sTitle =sTitle;
        this.sResult =sResult;
        this.spKey =spKey;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getSpValueString() {
        return spValueString;
    }

    public void setSpValueString(String spValueString) {
        this.spValueString = spValueString;
    }

    public boolean isSpValueBoolean() {
        return spValueBoolean;
    }

    public void setSpValueBoolean(boolean spValueBoolean) {
        this.spValueBoolean = spValueBoolean;
    }

    public boolean isSwitch() {
        return isSwitch;
    }

    /**
     * The setter is named setSwitch to pair with the isSwitch getter, so bean introspection sees a
     * boolean property named switch.
     */
    public void setSwitch(boolean aSwitch) {
        isSwitch = aSwitch;
    }

    public String getsTitle() {
        return sTitle;
    }

    public void setsTitle(String sTitle) {
        this.sTitle = sTitle;
    }

    public String getsResult() {
        return sResult;
    }

    public void setsResult(String sResult) {
        this.sResult = sResult;
    }

    public String getSpKey() {
        return spKey;
    }

    public void setSpKey(String spKey) {
        this.spKey = spKey;
    }
}
