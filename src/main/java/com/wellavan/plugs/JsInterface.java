/*
 * Declares the bridge contract that the page's script calls. It has getters for app, device,
 * channel and SDK values, plus actions such as init, login, logout, payment, exit, phone binding,
 * real-name checks, sharing and service pages. Several actions take a string, and init, login and
 * logout each come both with and without one.
 */
package com.wellavan.plugs;

public interface JsInterface {

    //===========SDK 附加信息===========
    String GetAppName();

    String GetAppVersionName();

    int GetAppVersionCode();

    String GetNetworkType();

    String GetIP();

    String GetDeviceId();

    String GetChannelId();

    String GetCmbiChannelId();

    int GetSDKVersionCode();

    String GetAppId();

    String GetAppKey();

    String GetAppSecret();

    String GetChannelVersion();

    String GetAppPackageName();

    String GetSDKVersionName();

    void InitSDK();

    void InitSDK(String json);

    void LoadOver();

    void Login(String paramString);

    void Login();

    void Logout(String paramString);

    void Logout();

    void SwitchUser();

    void Pay(String json);

    void SubmitInfo(String json);

    void Exit();

    void ExitGame();

    void BindPhone(String json);

    void AuthName(String json);

    boolean IsBindPhone();

    boolean IsAuthName();

    void Share(String json);

    void UserCenter();

    void ServiceCenter();
    void GamePoint(String paramString);
}
