package com.ixtalor.paysdk.model.account;

import android.content.Context;

import com.ixtalor.open.XTApiFactory;
import com.ixtalor.paysdk.model.LoginUser;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.StringUtils;

/*
* 小号数据
* */
public class LoginSubUserModel {
    /**
     * Public and replaced wholesale by resetStore, so do not keep a reference to the old
     * LoginUser.
     */
    public LoginUser subUserStore = null;
    private static LoginSubUserModel instance;

    public LoginSubUserModel() {
        this.subUserStore = new LoginUser();
    }

    public static LoginSubUserModel getInstance() {
        if (instance == null) {
            instance = new LoginSubUserModel();
        }
        return instance;
    }

    /**
     * Also takes the SDK offline. The context argument is not used.
     */
    public void resetStore(Context context) {
        this.subUserStore = new LoginUser();
        XTApiFactory.getInstance().offline();
    }

    /**
     * 清理本地小号信息
     */
    public void clearLocalSubUser(Context context){
        LoginSubUserModel subUserModel=LoginSubUserModel.getInstance();
        if (StringUtils.isEmptyOrNull(subUserModel.getSubUserToken())){
            //无需删除本地登录状态
            return;
        }
        resetStore(context);
        //重置本地已登录的小号信息
        Logger.error("LoginSubUserModel","已清理本地小号信息");
    }

    //设置用户名
    public void setSubUserName(String subUserName) {
        if (subUserStore != null && subUserName != null) {
            this.subUserStore.setNickname(subUserName);
        }
    }

    //获取token信息
    public String getSubUserToken() {
        if (subUserStore == null) {
            return "";
        } else {
            return subUserStore.getPlayToken();
        }
    }

    //设置subUserToken信息
    public void setSubUserToken(String subUserToken) {
        if (subUserStore != null && subUserToken != null) {
            this.subUserStore.setUid(subUserToken);
        }
    }

    //获取subUserIdValue信息
    public String getSubUserId() {
        if (subUserStore == null) {
            return "";
        } else {
            return subUserStore.getNickname();
        }
    }

    //设置SubUserIdValue信息
    public void setSubUserIdValue(String subUserId) {
        if (subUserStore != null && subUserId != null) {
            this.subUserStore.setPlayToken(subUserId);
        }
    }

    //获取subUserNick信息
    public String getSubUserNick() {
        if (subUserStore == null) {
            return "";
        } else {
            return subUserStore.getUid();
        }
    }

    //设置SubUserAvatar信息
    public void setSubUserAvatar(String subUserNick) {
        if (subUserStore != null && subUserNick != null) {
            this.subUserStore.setRealname(subUserNick);
        }
    }

    //设置SubUserType信息
    public void setSubUserType(int subUserLevel) {
        if (subUserStore != null) {
            this.subUserStore.setCode(subUserLevel);
        }
    }

    //获取subUserLevel信息
    public int getSubUserLevel() {
        if (subUserStore == null) {
            return 0;
        } else {
            return subUserStore.getCode();
        }
    }

    //设置SubUserPhone信息
    public void setSubUserPhone(String subUserPhone) {
        if (subUserStore != null && subUserPhone != null) {
            this.subUserStore.setIdcard(subUserPhone);
        }
    }

    //获取subUserPassWord信息
    public String getSubUserPassword() {
        if (subUserStore == null) {
            return "";
        } else {
            return subUserStore.getPlayToken();
        }
    }

    public String getSubUserRealName() {
        if (subUserStore == null) {
            return "";
        } else {
            return subUserStore.getRealname();
        }
    }

    public String getSubUserIdcard() {
        if (subUserStore == null) {
            return "";
        } else {
            return subUserStore.getIdcard();
        }
    }
}
