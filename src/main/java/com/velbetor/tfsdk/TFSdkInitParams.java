/*
 * Public, mutable fields handed to TFSdkManager.init. Nothing here checks them or gives defaults,
 * so any field left unset stays null.
 */
package com.velbetor.tfsdk;

/**
 * 初始化参数
 */
public class TFSdkInitParams {
    public String app_id;
    public String package_name;
    public String company_id;
    //投放服务地址
    public String base_url;
    //分数配置地址
    public String scoreConfigUrl;
    public String oaid;
    //签名key
    public String sign_key;
    //实名查询key，为空则不上报实名
    public String verifyNameKey;
    public String userType;
    //由init填入
    public String ua;
}
