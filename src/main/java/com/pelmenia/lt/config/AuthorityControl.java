/*
 * Holds one set of permissions: area codes and names, an ID, an expiry string, and an integer
 * switch for each operation, all starting at 0. A shared instance is created when the class loads,
 * is read through getInstance and can be swapped with setInstance, while getNewInstance builds
 * separate objects. authorityVerify and genAreaCode compare area codes against the stored or given
 * code, and also try the form with the second and third characters swapped.
 */
package com.pelmenia.lt.config;

/**
 * 授权类
 */
public class AuthorityControl {
   /**
    * Prefix list read by authorityVerify; an entry equal to "FF" makes admin() true. When null,
    * authorityVerify and admin both return false.
    */
   private String[] districtCode;//区域码
   private String[] districtName;//区域名
   private String id;//用电编号
   private String expiryDate;//有效期
   /**
    * Has no initializer, so Java sets it to 0 like the switches below.
    */
   private int cancelFlag;//作废标志
   private int accountManagement = 0;//账户管理
   private int genRechargeCode = 0;//充值
   private int genChangeModeCode = 0;//变更工作模式
   private int genRechargeCode1 = 0;
   private int genChangeModeCode1 = 0;
   private int genUnlockCode = 0;//解锁
   private int setDistrictCode = 0;//设置区域码
   private int setChangbao = 0;//常抱模式
   private int clearEeprom = 0;//清除EEPROM
   private int action = 0;
   private int soundCode = 0;
   private int lookVol = 0;//查阅电压
   private int oneButtonActivation = 0;//一键激活
   private int resetPassword = 0;//重置密码

   /**
    * Private, so objects come only from the static instance field and getNewInstance.
    */
   private AuthorityControl(){}
   /**
    * Shared by every caller of getInstance until setInstance replaces it.
    */
   private static AuthorityControl instance = new AuthorityControl();

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getSoundCode() {
        return soundCode;
    }

    public void setSoundCode(int soundCode) {
        this.soundCode = soundCode;
    }

    public String[] getDistrictCode() {
        return districtCode;
    }

    public void setDistrictCode(String[] districtCode) {
        this.districtCode = districtCode;
    }

    public String[] getDistrictName() {
        return districtName;
    }

    public void setDistrictName(String[] districtName) {
        this.districtName = districtName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public int getCancelFlag() {
        return cancelFlag;
    }

    public void setCancelFlag(int cancelFlag) {
        this.cancelFlag = cancelFlag;
    }

    public int getAccountManagement() {
        return accountManagement;
    }

    public void setAccountManagement(int accountManagement) {
        this.accountManagement = accountManagement;
    }

    public int getGenRechargeCode() {
        return genRechargeCode;
    }

    public void setGenRechargeCode(int genRechargeCode) {
        this.genRechargeCode = genRechargeCode;
    }

    public int getGenChangeModeCode() {
        return genChangeModeCode;
    }

    public void setGenChangeModeCode(int genChangeModeCode) {
        this.genChangeModeCode = genChangeModeCode;
    }

    public int getGenRechargeCode1() {
        return genRechargeCode1;
    }

    public void setGenRechargeCode1(int genRechargeCode1) {
        this.genRechargeCode1 = genRechargeCode1;
    }

    public int getGenChangeModeCode1() {
        return genChangeModeCode1;
    }

    public void setGenChangeModeCode1(int genChangeModeCode1) {
        this.genChangeModeCode1 = genChangeModeCode1;
    }

    public int getGenUnlockCode() {
        return genUnlockCode;
    }

    public void setGenUnlockCode(int genUnlockCode) {
        this.genUnlockCode = genUnlockCode;
    }

    public int getSetDistrictCode() {
        return setDistrictCode;
    }

    public void setSetDistrictCode(int setDistrictCode) {
        this.setDistrictCode = setDistrictCode;
    }

    public int getSetChangbao() {
        return setChangbao;
    }

    public void setSetChangbao(int setChangbao) {
        this.setChangbao = setChangbao;
    }

    public int getClearEeprom() {
        return clearEeprom;
    }
    public void setClearEeprom(int clearEeprom) {
        this.clearEeprom = clearEeprom;
    }

    public int getLookVol() {
        return lookVol;
    }
    public void setLookVol(int lookVol) {
        this.lookVol = lookVol;
    }

    /**
     * Each call returns a fresh object with every switch at 0 and null codes, separate from the
     * shared instance.
     */
    public static AuthorityControl getNewInstance(){
        return  new AuthorityControl();
    }
    public static AuthorityControl getInstance(){return instance;}

    /**
     * Callers that already hold the old reference keep using it, and no null check is made, so
     * getInstance returns whatever was last set.
     */
    public static void setInstance(AuthorityControl instance) {
        AuthorityControl.instance = instance;
    }

    public int getOneButtonActivation() {
        return oneButtonActivation;
    }

    public void setOneButtonActivation(int oneButtonActivation) {
        this.oneButtonActivation = oneButtonActivation;
    }

    public int getResetPassword() {
        return resetPassword;
    }

    public void setResetPassword(int resetPassword) {
        this.resetPassword = resetPassword;
    }

    /**
     * Matches whole entries only and is case-sensitive, so "ff" or "FF01" do not count.
     */
    public boolean admin(){
        if(districtCode == null){
            return false;
        }else{
            for(int i = 0;i<districtCode.length;i++){
                if(districtCode[i].equals("FF")){
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Passes when the area code starts with any stored prefix, either as given or with its second
     * and third characters swapped; an admin list passes any code.
     */
    public boolean authorityVerify(String areaCode){
        if(districtCode == null || areaCode == null){
            return false;
        }
        for(int i = 0;i<districtCode.length;i++){
            if(areaCode.startsWith(districtCode[i])){
                return true;
            }
        }
        // 交换第2、3位后再比较
        String temp = areaCode.substring(0,1) + areaCode.substring(2,3);
        // temp holds characters 0 and 2; appending character 1 and then the rest from index 3
        // swaps positions 1 and 2, so "1234" becomes "1324". A code shorter than 3 characters
        // throws StringIndexOutOfBoundsException here if the direct check has failed.
        String temp1 = temp + areaCode.substring(1,2);
        temp = temp1 + areaCode.substring(3);
        // Example: with prefix "13", "1234" fails the first pass, but the swapped "1324" starts
        // with "13", so the result is true.
        for(int i = 0;i<districtCode.length;i++){
            if(temp.startsWith(districtCode[i])){
                return true;
            }
        }
        // Checked last, so for an admin list a short code still throws in the swap step before it
        // gets here.
        if(admin()){
            return true;
        }
        return false;
    }

    /**
     * Returns the swapped form of areaCode only when its first four characters then match
     * areaCodeDes; otherwise it returns areaCode unchanged.
     */
    public String genAreaCode(String areaCode,String areaCodeDes){
        // There is no null check, and a length under 4 on either side skips the comparison,
        // because substring(0,4) would throw.
        if(areaCode.length()<4 || areaCodeDes.length()<4){
            return areaCode;
        }
        if (areaCode.substring(0,4).equals(areaCodeDes.substring(0,4))) {
            return areaCode;
        }
        // 交换第2、3位后再比较
        String temp = areaCode.substring(0, 1) + areaCode.substring(2, 3);
        String temp1 = temp + areaCode.substring(1, 2);
        temp = temp1 + areaCode.substring(3);
        // Example: "1324AB" against "1234" fails the direct test, but the swapped "1234AB" matches
        // and is returned.
        if (temp.substring(0,4).equals(areaCodeDes.substring(0,4))) {
            return temp;
        }else{
            return areaCode;
        }
    }

}
